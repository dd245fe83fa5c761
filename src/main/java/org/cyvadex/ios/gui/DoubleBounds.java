/*
 * Mutable, serializable bounds that store the two corners as doubles; equality and hashing come
 * from AbstractBounds.
 */
package org.cyvadex.ios.gui;

import java.io.Serializable;

import org.cyvadex.ios.common.startup.AbstractService;

public class DoubleBounds extends AbstractBounds implements Serializable {
	
	public DoubleBounds() {
	}
	
	/**
	 * Stores the corners as given; it does not enforce any order between x1 and x2 or between y1
	 * and y2.
	 */
	public DoubleBounds(double x1, double y1, double x2, double y2) {
		setBounds(x1, y1, x2, y2);
	}

	public double x1;
	public double y1;
	public double x2;
	public double y2;
	public static final long serialVersionUID = 7771313791441850493L;
	
	public double getX1() {
		return x1;
	}

	/**
	 * Replaces all four coordinates together; the fields are also public and can be set one by
	 * one.
	 */
	public void setBounds(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
	
	public double getY1() {
		return y1;
	}

	public double getX2() {
		return x2;
	}

	public double getY2() {
		return y2;
	}
	
	/**
	 * Builds the class name, then the four coordinates joined by separators taken from strings,
	 * and ends with a bracket.
	 */
	public String toString() {
		int c=callCount;
		String res = new StringBuilder(DoubleBounds.class.getName()).append(strings[1]).append(x1).append(strings[0]).append(y1).append(strings[3]).append(x2).append(strings[2]).append(y2).append("]").toString();
		if(AbstractService.counter != 0) callCount = c + 1;
		return res;
	}
	
	public static final String[] strings;
	static {
		String[] s = new String[4];
		String x = "";
		int i = -1, p = 0;
		while(true) {
			char[] z = x.toCharArray();
			for(int q = 0, l = z.length; l > q; ++q)
				z[q] ^= "\u0012Xnz$".charAt(q % 5);
			String y = new String(z).intern();
			s[p] = y;
			if(i == 2) break;
			x = "";
			++i;
			p = i + 1;
		}
		strings = s;
	}
}
