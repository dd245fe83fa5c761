/*
 * Gives every bounds subclass value equality and hashing over the four corner coordinates from
 * getX1, getY1, getX2 and getY2, so bounds of different subclasses are equal when those
 * coordinates match.
 */
package org.cyvadex.ios.gui;

import org.cyvadex.ios.common.startup.AbstractService;

public abstract class AbstractBounds extends BoundsBase {
	public AbstractBounds() {
	}

	public boolean equals(Object other) {
		if(other == this) return true;
		if(other instanceof AbstractBounds) {
			AbstractBounds bn = (AbstractBounds) other;
			if(this.getX1() != bn.getX1()) return false;
			if(this.getY1() != bn.getY1()) return false;
			if(this.getX2() != bn.getX2()) return false;
			if(this.getY2() != bn.getY2()) return false;
			return true;
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		int c=callCount;
		
		// Weights each coordinate's bit pattern with a different multiplier, then XORs the high
		// and low halves of the 64-bit sum into the int result.
		long res = Double.doubleToLongBits(getX1());
		res += Double.doubleToLongBits(getY1()) * 37;
		res += Double.doubleToLongBits(getX2()) * 43;
		res += Double.doubleToLongBits(getY2()) * 47;
		int rt = (((int) res) ^ ((int) (res >> 32)));
		
		if(c != 0) ++AbstractService.counter;
		
		return rt;
	}
}
