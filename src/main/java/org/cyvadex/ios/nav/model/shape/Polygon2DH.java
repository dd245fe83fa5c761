/*
 * Flat polygon over a vertex array of at least three points. Bounds come from the vertex extremes,
 * and containment uses an even-odd crossing count.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Point2D;

public class Polygon2DH
		extends Shape2DH {
	
	public static final long serialVersionUID = 1L;
	
	public Point2D[] vertices;

	@Override
	public Box2DH bounds() {
		// Starts at the opposite extremes so the first vertex sets every bound.
		int minX = Integer.MAX_VALUE;
		int maxX	= Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (int i = 0; i < vertices.length; i++) {
			if (minX > vertices[i].x) {
				minX = vertices[i].x;
			}
			if (maxX < vertices[i].x) {
				maxX = vertices[i].x;
			}
			if (minY > vertices[i].y) {
				minY = vertices[i].y;
			}
			if (maxY < vertices[i].y) {
				maxY = vertices[i].y;
			}
		}
		
		Box2DH b = new Box2DH();
		b.positionMax = new Point2D(maxX, maxY);
		b.positionMin = new Point2D(minX, minY);
		b.lowZ = lowZ;
		b.highZ = highZ;
		
		Site ss = getSite();
		if (ss == null)
			throw new IllegalStateException();
		b.setSite(ss);
		
		return b;
	}

	@Override
	public boolean contains(Point2D n) {
		int i, j;
		boolean isInside = false;
		// j trails i, so each pass looks at the edge from vertex j to vertex i, wrapping from the
		// last vertex back to the first.
		for (i = 0, j = vertices.length - 1; i < vertices.length; j = i++) {
			if ((vertices[i].y > n.y) != (vertices[j].y > n.y)) {
				// Only edges that span the point's y reach this test, so the divisor is never
				// zero, and the float cast keeps the crossing x from truncating. For the square
				// (0,0),(10,0),(10,10),(0,10) and point (5,5), edges cross at x 0 and x 10; only
				// 10 is right of 5, so one flip gives inside.
				if (n.x < (float) (vertices[j].x - vertices[i].x) * (n.y - vertices[i].y) / (vertices[j].y - vertices[i].y) + vertices[i].x) {
					isInside = !isInside;
				}
			}
		}
		return isInside;
	}

	public void setVertices(Point2D[] vertices) {
		if (vertices == null || vertices.length < 3)
			throw new IllegalArgumentException();
		this.vertices = vertices;
	}

	public Polygon2DH(final Point2D[] v) {
		
		setVertices(v);
	}
}
