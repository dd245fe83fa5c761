/*
 * Empty shape that contains no point and has no bounds. Its inverted z range (minZ MAX_VALUE, maxZ
 * MIN_VALUE) leaves min/max folds unchanged.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.nav.pos.Point3D;

public final class NullShape extends Shape {
	
	public static final long serialVersionUID = 1L;
	
	public static final NullShape INSTANCE = new NullShape();

	public NullShape(){}

	@Override
	public Box2DH bounds() {
		return null;
	}

	@Override
	public boolean contains(Point3D point) {
		return false;
	}

	@Override
	public int maxZ() {
		return Integer.MIN_VALUE;
	}

	@Override
	public int minZ() {
		return Integer.MAX_VALUE;
	}
}
