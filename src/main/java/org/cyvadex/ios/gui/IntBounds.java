package org.cyvadex.ios.gui;

import java.io.Serializable;

/**
 * Class for screen bounds as integers.
 */
public class IntBounds extends AbstractBounds implements BoundsProvider, Serializable {
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public static final long serialVersionUID = -4345857070255674764L;
	
	/**
	 * Constructs a 0-size bounds
	 */
	public IntBounds() {
		this(0, 0, 0, 0);
	}

	/**
	 * Constructs a bounds from x1,y1 to x2,y2
	 */
	public IntBounds(int leftTopX, int leftTopY, int rightTopX, int rightTopY) {
		this.x1 = leftTopX;
		this.y1 = leftTopY;
		this.x2 = rightTopX;
		this.y2 = rightTopY;
	}
	
	public double getX1() {
		return x1;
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
	
	public boolean equals(Object other) {
		if (other instanceof IntBounds) {
			IntBounds bn = (IntBounds) other;
			if(this.x1 != bn.x1) return false;
			if(this.y1 != bn.y1) return false;
			if(this.x2 != bn.x2) return false;
			if(this.y2 != bn.y2) return false;
			return true;
		} else {
			return super.equals(other);
		}
	}
	
	public String toString() {
		return new StringBuilder(IntBounds.class.getName()).append(strings[3]).append(x1).append(strings[2]).append(y1).append(strings[1]).append(x2).append(strings[0]).append(y2).append("").toString();
	}
	
	public static final String[] strings;
	static {
		String[] s = new String[4];
		String x = "";
		int i = -1, p = 0;
		while(true) {
			char[] z = x.toCharArray();
			for(int q = 0, l = z.length; l > q; ++q)
				z[q] ^= "9\u001e+D\u0002".charAt(q % 5);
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
