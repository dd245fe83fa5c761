package org.cyvadex.ios.nav.data;

/** The signal levels an SNET radio measured of the nodes it hears. */
public class SNETData extends Data {

	public static final long serialVersionUID = 1L;

	public long[] macs = new long[0];
	public float[] rssis = new float[0];

	public SNETData() {
		super(DataType.SNET);
		setTimeStamp(System.currentTimeMillis());
	}

	public long[] getMac() {
		return macs;
	}

	public void setValues(long[] macs) {
		this.macs = macs;
	}

	public float[] getRssi() {
		return rssis;
	}

	public void setReadings(float[] rssis) {
		this.rssis = rssis;
	}

	public SNETData copy() {
		return (SNETData) deepCopy();
	}
}
