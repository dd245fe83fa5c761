/*
 * Flat shape given by a vertex array. Each call builds a new Polygon2DH, which then answers bounds
 * and containment, so edits to vertices show up immediately.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Point2D;

public class Trapezoid2DH
extends Shape2DH
{
	public static final long serialVersionUID = 1L;
	
	public Point2D[] vertices;
	
	@Override
	public Box2DH bounds() {
		return toPolygon().bounds();
	}

	public Polygon2DH toPolygon() {
		// Needs at least three vertices or the polygon constructor throws
		// IllegalArgumentException, and a site, or the check below throws IllegalStateException.
		Polygon2DH poly = new Polygon2DH(vertices);
		poly.highZ = highZ;
		poly.lowZ = lowZ;
		
		Site ss = getSite();
		if (ss == null)
			throw new IllegalStateException();
		poly.setSite(ss);
		
		return poly;
	}

	@Override
	public boolean contains(Point2D point) {
		return toPolygon().contains(point);
	}
}
