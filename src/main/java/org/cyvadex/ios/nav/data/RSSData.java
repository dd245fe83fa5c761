package org.cyvadex.ios.nav.data;

/** Signal strengths of base station groups: per group its id, the station (BSSID) and the levels heard. */
public class RSSData extends Data {

	public static final long serialVersionUID = 1L;

	public long[] groupIds = new long[0];
	public long[] bssids = new long[0];
	public float[][] rssValues = new float[0][];

	public RSSData() {
		super(DataType.RSS);
		setTimeStamp(System.currentTimeMillis());
	}

	public void setHandles(long[] groupIds) {
		this.groupIds = groupIds;
	}

	public void setTimes(long[] bssids) {
		this.bssids = bssids;
	}

	public void setStrengths(float[][] rssValues) {
		this.rssValues = rssValues;
	}

	public void setTimestamp(long timestamp) {
		setTimeStamp(timestamp);
	}

	public long[] getGroupIds() {
		return groupIds;
	}

	public long[] getBssids() {
		return bssids;
	}

	public float[][] getRssValues() {
		return rssValues;
	}

	public long getTimestamp() {
		return getTimeStamp();
	}
}
