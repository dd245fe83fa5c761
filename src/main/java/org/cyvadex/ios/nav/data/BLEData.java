package org.cyvadex.ios.nav.data;

/** The signal levels a Bluetooth LE radio measured of the beacons it hears. */
public class BLEData extends Data {

	public static final long serialVersionUID = 1L;

	public long[] macs = new long[0];
	public float[] rssis = new float[0];

	public BLEData() {
		super(DataType.BLE);
		setTimeStamp(System.currentTimeMillis());
	}

	public long[] getMac() {
		return macs;
	}

	public void setIds(long[] macs) {
		this.macs = macs;
	}

	public float[] getRssi() {
		return rssis;
	}

	public void setValues(float[] rssis) {
		this.rssis = rssis;
	}
}
