package org.cyvadex.ios.nav.data;

/** Direction finding (MUSIC) results: per source its id and sub id, the pseudo spectrum and the path angles. */
public class MUSICData extends Data {

	public static final long serialVersionUID = 1L;

	public long[] ids = new long[0];
	public long[] subIds = new long[0];
	public float[][] spectra = new float[0][];
	public float[][] angles = new float[0][];

	public MUSICData() {
		super(DataType.MUSIC);
		setTimeStamp(System.currentTimeMillis());
	}

	public void setHandles(long[] ids) {
		this.ids = ids;
	}

	public void setTimes(long[] subIds) {
		this.subIds = subIds;
	}

	public void setStrengths(float[][] spectra) {
		this.spectra = spectra;
	}

	public void setNoise(float[][] angles) {
		this.angles = angles;
	}

	public void setTimestamp(long timestamp) {
		setTimeStamp(timestamp);
	}

	public long[] getIds() {
		return ids;
	}

	public long[] getSubIds() {
		return subIds;
	}

	public float[][] getSpectra() {
		return spectra;
	}

	public float[][] getAngles() {
		return angles;
	}

	public long getTimestamp() {
		return getTimeStamp();
	}
}
