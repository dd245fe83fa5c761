/*
 * Holds the points of the base shape that no sub shape contains. Bounds and z range come from the
 * base alone, since removing parts can only shrink it. A site change is pushed to the base and to
 * each sub shape, so both must be assigned first.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Point3D;

/**
 * A base shape with sub shapes subtracted from it.
 */
public class SubtractionShape extends AbstractCompositeShape {
	
	public static final long serialVersionUID = 1L;
	
	public Shape baseShape;
	
	public Shape[] subShapes;
	
	@Override
	public Box2DH bounds() {
		return baseShape.bounds();
	}
	
	@Override
	public void setSite(Site site)
	{
		Site prevSite = getSite();
		super.setSite(site);
		if (site != prevSite)
		{
			baseShape.setSite(site);
			for (int i = 0; i < subShapes.length; i++)
				subShapes[i].setSite(site);
		}
	}

	@Override
	public boolean contains(Point3D point) {
		if (!baseShape.contains(point))
			return false;
		
		for (Shape shape : subShapes)
			if (shape.contains(point))
				return false;
		return true;
	}

	@Override
	public int maxZ()
	{
		return baseShape.maxZ();
	}

	@Override
	public int minZ()
	{
		return baseShape.minZ();
	}
}
