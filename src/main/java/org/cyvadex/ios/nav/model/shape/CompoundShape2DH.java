/*
 * Union of flat shapes that share this shape's own lowZ..highZ range: the inherited 3D test checks
 * z once here, then asks members only for 2D containment. Bounds merge the member boxes, including
 * their z ranges. A new site is pushed to every member.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Point2D;

public class CompoundShape2DH extends Shape2DH {
	
	public static final long serialVersionUID = 1L;
	
	public CompoundShape2DH()
	{
		// Starts empty, so bounds returns null and every containment test is false until members
		// are added.
		shapes = new Shape2DH[0];
	}
	
	public Shape2DH[] shapes;
	
	@Override
	public Box2DH bounds() {
		if (shapes.length == 0)
			return null;
		// Polygon-based members throw if they have no site, so set this shape's site before asking
		// for bounds.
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
		for (int i = 0; i < subBoxes.length; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				Point2D subPoint = ((j == 0) ? subBoxes[i].positionMin : subBoxes[i].positionMax);
				if (subPoint.x < minX)
					minX = subPoint.x;
				if (subPoint.x > maxX)
					maxX = subPoint.x;
				if (subPoint.y < minY)
					minY = subPoint.y;
				if (subPoint.y > maxY)
					maxY = subPoint.y;
			}
			if (subBoxes[i].lowZ < minZ)
				minZ = subBoxes[i].lowZ;
			if (subBoxes[i].highZ > maxZ)
				maxZ = subBoxes[i].highZ;
		}
		
		Box2DH b = new Box2DH();
		b.positionMin = new Point2D(minX, minY);
		b.positionMax = new Point2D(maxX, maxY);
		b.lowZ = minZ;
		b.highZ = maxZ;
		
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
		// Only a changed site reference is pushed to members.
		if (site != prevSite)
			for (int i = 0; i < shapes.length; i++)
				shapes[i].setSite(site);
	}

	@Override
	public boolean contains(Point2D point) {
		for (Shape2DH shape : shapes)
			if (shape.contains(point))
				return true;
		return false;
	}
}
