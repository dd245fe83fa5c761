package org.cyvadex.ios.nav.data;

/** One compass sample: the field along the three axes. */
public class CompassData extends Data {

	public static final long serialVersionUID = 1L;

	public final float x, y, z;

	public CompassData(short x, short y, short z) {
		super(DataType.COMPASS);
		this.x = x;
		this.y = y;
		this.z = z;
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
}
