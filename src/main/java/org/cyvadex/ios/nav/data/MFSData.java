package org.cyvadex.ios.nav.data;

/** One magnetic field sensor sample: the field along the three axes and the sensor's time. */
public class MFSData extends Data {

	public static final long serialVersionUID = 1L;

	public final float x, y, z;
	public final float time;

	public MFSData(short x, short y, short z, float time) {
		super(DataType.MFS);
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
}
