package org.cyvadex.ios.nav.tool;

/**
 * One reading of an inertial unit: its acceleration on three axes and its magnetic heading reading.
 */
public final class InertialSample {

	public final float accelX;
	public final float accelY;
	public final float accelZ;
	public final float magnetic;

	public InertialSample(float accelX, float accelY, float accelZ, float magnetic) {
		this.accelX = accelX;
		this.accelY = accelY;
		this.accelZ = accelZ;
		this.magnetic = magnetic;
	}

	public float getAccelX() {
		return accelX;
	}

	public float getAccelY() {
		return accelY;
	}

	public float getAccelZ() {
		return accelZ;
	}

	public float getMagnetic() {
		return magnetic;
	}
}
