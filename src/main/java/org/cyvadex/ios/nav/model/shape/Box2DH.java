/*
 * Axis-aligned rectangle between two corner points, extruded over the inherited lowZ..highZ range.
 * It answers containment and overlap tests and returns itself as its own bounds, so it is the box
 * type the other shapes report as their bounds.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.nav.pos.Point2D;
import org.cyvadex.ios.nav.pos.Point3D;

public class Box2DH
extends Shape2DH
{
	public static final long serialVersionUID = 1L;
	
	public Point2D positionMin;
	
	public Point2D positionMax;
	
	public Point3D center()
	{
		return new Point3D(midpoint(positionMin.x, positionMax.x),
			midpoint(positionMin.y, positionMax.y),
			midpoint(lowZ, highZ));
	}

	/**
	 * Not robust
	 */
	private int midpoint(int min, int max)
	{
		//	check for an infinite shape
		if (min == Integer.MIN_VALUE
		&& max == Integer.MAX_VALUE)
			return 0; //	an unlikely default
		
		// The difference is taken in long so wide ranges can't overflow int: min -2000000000 and
		// max 2000000000 give 2000000000, so the midpoint is 0. Halving truncates, so 0..5 gives
		// 2.
		long meanDifference = ((long)max - (long)min) / 2;
		
		return (int)(min + meanDifference);
	}

	public Point2D getPositionMax() {
		return positionMax;
	}

	public Point2D getPositionMin() {
		return positionMin;
	}

	/**
	 * Returns this same object, so a caller that changes the result changes the box.
	 */
	@Override
	public Box2DH bounds() { return this; }

	@Override
	public boolean contains(Point2D point) {
		return point.x >= positionMin.x && point.x <= positionMax.x &&
				point.y >= positionMin.y && point.y <= positionMax.y;
	}

	public void setPositionMax(Point2D positionMax) {
		this.positionMax = positionMax;
	}

	public void setPositionMin(Point2D positionMin) {
		this.positionMin = positionMin;
	}
	
	public Box2DH(){}
	
	public Box2DH(Point2D positionMin, Point2D positionMax) {
		this.positionMin = positionMin;
		this.positionMax = positionMax;
	}

	/**
	 * Inclusive interval test on z, x and y. Boxes that only share an edge, such as one with max x
	 * 5 and one with min x 5, count as intersecting.
	 */
	public boolean intersects(Box2DH otherBox)
	{
		//	todo: consider infinite shapes
		
		if (this.lowZ > otherBox.highZ || otherBox.lowZ > this.highZ)
			return false;
		if (this.positionMin.x > otherBox.positionMax.x
		|| otherBox.positionMin.x > this.positionMax.x)
			return false;
		if (this.positionMin.y > otherBox.positionMax.y
		|| otherBox.positionMin.y > this.positionMax.y)
			return false;
		
		return true;
	}
}
