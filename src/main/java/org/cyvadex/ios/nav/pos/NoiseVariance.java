package org.cyvadex.ios.nav.pos;

/**
 * Measurement-noise variances of a position's x and y, as the estimators hand them to the filter.
 */
public class NoiseVariance {

	public double x;
	public double y;

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getVarianceX() {
		return x;
	}

	public double getVarianceY() {
		return y;
	}
}
