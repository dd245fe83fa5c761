package org.cyvadex.ios.nav.ref.locator;

/**
 * One reading of a three-axis motion sensor and when it was taken.
 */
public final class SensorSample {

	public final float x;
	public final float y;
	public final float z;
	public final long timestamp;

	public SensorSample(float x, float y, float z, long timestamp) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.timestamp = timestamp;
	}

	/** A reading from a sensor record: its time and its axis values. */
	public SensorSample(float time, float[] values) {
		this(values[0], values[1], values[2], (long) time);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public long getTime() {
		return timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
