/*
 * Base for 2D points that clones by field copy and compares points by the values from the abstract
 * getX and getY.
 */
package org.cyvadex.ios.gui;

public abstract class AbstractPoint implements Cloneable {
	public abstract double getX();
	public abstract double getY();
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new InternalError();
		}
	}
	
	public boolean equals(Object other) {
		if(other instanceof AbstractPoint) {
			AbstractPoint pt = (AbstractPoint) other;
			if(this.getX() != pt.getX()) return false;
			if(this.getY() != pt.getY()) return false;
			return true;
		} else {
			// Any object that is not a point falls back to identity comparison.
			return super.equals(other);
		}
	}
	
	public int hashCode() {
		long bits = Double.doubleToLongBits(getX());
		bits ^= Double.doubleToLongBits(getY()) * 31;
		return (((int) bits) ^ ((int) (bits >> 32)));
	}
}
