package org.cyvadex.ios.gui;

/** Base of the bounds types: the corners x1,y1 and x2,y2. */
public abstract class BoundsBase {
	public static int callCount;

	public abstract double getX1();

	public abstract double getY1();

	public abstract double getX2();

	public abstract double getY2();
}
