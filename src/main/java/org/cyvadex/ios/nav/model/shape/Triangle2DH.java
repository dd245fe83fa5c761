/*
 * Three-corner flat shape that builds a Polygon2DH from its corners on each call and hands bounds
 * and containment to it.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.pos.Point2D;

public class Triangle2DH
extends Shape2DH
{
	public static final long serialVersionUID = 1L;
	
	public Point2D position1;
	
	public Point2D position2;
	
	public Point2D position3;

	@Override
	public Box2DH bounds() {
		return toPolygon().bounds();
	}

	public Polygon2DH toPolygon() {
		boolean oldDebug = debug;

		Point2D[] tmpVrx = new Point2D[] {position1, position2, position3};

		Polygon2DH poly = new Polygon2DH(tmpVrx);
		poly.highZ = highZ;
		poly.lowZ = lowZ;
		// The site is copied as is, with no null check here, though bounds on the polygon throws
		// without one.
		poly.setSite(getSite());

		if (AbstractService.instanceCount != 0) {
			debug = oldDebug;
		}
		
		return poly;
	}

	@Override
	public boolean contains(Point2D point) {
		return toPolygon().contains(point);
	}
}
