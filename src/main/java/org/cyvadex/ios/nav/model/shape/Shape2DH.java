/*
 * Flat shape extruded over an inclusive lowZ..highZ range that is unbounded until set. The 3D test
 * rejects points outside that range and passes the rest to the subclass's 2D test.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.nav.pos.Point2D;
import org.cyvadex.ios.nav.pos.Point3D;

public abstract class Shape2DH
extends Shape
{
	public static final long serialVersionUID = 1L;
	
	public int lowZ = Integer.MIN_VALUE;
	
	public int highZ = Integer.MAX_VALUE;
	
	public abstract boolean contains(Point2D point);
	
	@Override
	public final boolean contains(Point3D point){
		if (point.z < lowZ || point.z > highZ)
			return false;
		return contains((Point2D)point);
	}

	@Override
	public int maxZ() {
		return highZ;
	}

	@Override
	public int minZ() {
		return lowZ;
	}
}
