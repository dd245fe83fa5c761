/*
 * Union of any number of member shapes: a point is inside if any member contains it, the z range
 * spans all members, and the bounds merge the members' boxes. Setting a site pushes it down to
 * every member. The shapes array has to be assigned before any method runs, since each one reads
 * it.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Point2D;
import org.cyvadex.ios.nav.pos.Point3D;

public class CompoundShape extends AbstractCompositeShape {
	
	public static final long serialVersionUID = 1L;
	
	public Shape[] shapes;
	
	@Override
	public Box2DH bounds() {
		if (shapes.length == 0)
			return null;
		// Each member must report non-null bounds, as their fields are read directly. For example,
		// (0,0)-(2,3) z 0..5 and (1,-1)-(4,2) z 2..8 merge to (0,-1)-(4,3) z 0..8.
		Box2DH[] subBoxes = new Box2DH[shapes.length];
		for (int i = 0; i < shapes.length; i++)
			subBoxes[i] = shapes[i].bounds();
		
		//	initialize bounds
		int minX = subBoxes[0].positionMin.x;
		int maxX = subBoxes[0].positionMax.x;
		int minY = subBoxes[0].positionMin.y;
		int maxY = subBoxes[0].positionMax.y;
		int minZ = subBoxes[0].lowZ;
		int maxZ = subBoxes[0].highZ;
		
		//	expand bounds to include all sub boxes
		for (Box2DH subBox : subBoxes)
		{
			for (int i = 0; i < 2; i++)
			{
				Point2D subPoint = ((i == 0) ? subBox.positionMin : subBox.positionMax);
				if (subPoint.x < minX)
					minX = subPoint.x;
				if (subPoint.x > maxX)
					maxX = subPoint.x;
				if (subPoint.y < minY)
					minY = subPoint.y;
				if (subPoint.y > maxY)
					maxY = subPoint.y;
			}
			if (subBox.lowZ < minZ)
				minZ = subBox.lowZ;
			if (subBox.highZ > maxZ)
				maxZ = subBox.highZ;
		}
		
		Box2DH b = new Box2DH();
		b.positionMin = new Point2D(minX, minY);
		b.positionMax = new Point2D(maxX, maxY);
		b.lowZ = minZ;
		b.highZ = maxZ;
		
		// The merged box takes this shape's site, which must already be set.
		Site ss = getSite();
		if (ss == null)
			throw new IllegalStateException();
		b.setSite(ss);
		
		return b;
	}
	
	@Override
	public void setSite(Site site)
	{
		Site prevSite = getSite();
		super.setSite(site);
		// Members are updated only when the site reference changes, so passing the same site again
		// does no work.
		if (site != prevSite)
			for (int i = 0; i < shapes.length; i++)
				shapes[i].setSite(site);
	}

	@Override
	public boolean contains(Point3D point) {
		for (Shape shape : shapes)
			if (shape.contains(point))
				return true;
		return false;
	}

	@Override
	public int maxZ()
	{
		// With no members this stays Integer.MIN_VALUE, and minZ stays Integer.MAX_VALUE, matching
		// NullShape.
		int max = Integer.MIN_VALUE;
		for (Shape shape : shapes)
		{
			int tempMax = shape.maxZ();
			if (tempMax > max)
				max = tempMax;
		}
		
		return max;
	}

	@Override
	public int minZ()
	{
		int min = Integer.MAX_VALUE;
		for (Shape shape : shapes)
		{
			int tempMin = shape.minZ();
			if (tempMin < min)
				min = tempMin;
		}
		return min;
	}
}
