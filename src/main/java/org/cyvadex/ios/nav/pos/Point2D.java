package org.cyvadex.ios.nav.pos;

import java.io.Serializable;

/**
 * A point of a site's model grid, in whole units of the local frame (shapes use these).
 */
public class Point2D implements Serializable {

	public static final long serialVersionUID = 1L;

	public int x;
	public int y;

	public Point2D() {
	}

	public Point2D(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** This point as a position in the frame of the given origin. */
	public Position2D relativeTo(Position2D origin) {
		return new Position2D(x - origin.x, y - origin.y, origin.frame);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Point2D) || obj.getClass() != getClass()) return false;
		Point2D other = (Point2D) obj;
		return x == other.x && y == other.y;
	}

	public int hashCode() {
		return 31 * x + y;
	}

	public String toString() {
		return x + " " + y;
	}
}
