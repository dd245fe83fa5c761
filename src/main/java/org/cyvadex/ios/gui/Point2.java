/*
 * Mutable, serializable 2D point with double coordinates; equality, hashing and cloning come from
 * AbstractPoint.
 */
package org.cyvadex.ios.gui;

import java.io.Serializable;

public class Point2 extends AbstractPoint implements Serializable {

	/**
	 * Creates a point at the origin, because double fields default to 0.0.
	 */
	public Point2() {
	}
	
	public Point2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double x;
	public double y;
	public static final long serialVersionUID = 6150783262733311327L;
	
	public double getX() {
		return x;
	}
	
	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}
	
	public void setY(double y) {
		this.y = y;
	}
	
	/**
	 * Formats the point as a prefix from strings, then x, a separator from strings, then y.
	 */
	public String toString() {
		return new StringBuilder(strings[1]).append(x).append(strings[0]).append(y).append("").toString();
	}
	
	public static final String[] strings;
	static {
		String[] s = new String[2];
		String x = "";
		int i = -1, p = 0;
		while(true) {
			char[] z = x.toCharArray();
			for(int q = 0, l = z.length; l > q; ++q)
				z[q] ^= "j^5'6".charAt(q % 5);
			String y = new String(z).intern();
			s[p] = y;
			if(i == 0) break;
			x = "";
			++i;
			p = i + 1;
		}
		strings = s;
	}
}
