package org.cyvadex.ios.nav.data;

/** One accelerometer sample: the acceleration along the three axes and the sensor's time. */
public class AccelerationData extends Data {

	public static final long serialVersionUID = 1L;

	public final float x, y, z;
	public final float time;

	public AccelerationData(short x, short y, short z, float time) {
		super(DataType.ACCELERATION);
		this.x = x;
		this.y = y;
		this.z = z;
		this.time = time;
		setTimeStamp(System.currentTimeMillis());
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

	public float[] getValues() {
		return new float[] { x, y, z };
	}

	/** @return the sensor's time of the sample */
	public float getTime() {
		return time;
	}

	public long getTimestamp() {
		return getTimeStamp();
	}
}
