package org.cyvadex.ios.nav.data;

import java.io.Serializable;
import java.util.Map;

import org.cyvadex.ios.common.data.ContentKey;

/** One WLAN scan as data: the MAC addresses, their signal levels and channels, and when it was taken. */
public class WLANData extends Data {

	public static final long serialVersionUID = 1L;

	public long[] macs = new long[0];
	public float[] rssis = new float[0];
	public int[] channels = new int[0];

	public WLANData() {
		super(DataType.WLAN);
		setTimeStamp(System.currentTimeMillis());
	}

	public long[] getMac() {
		return macs;
	}

	public void setMac(long[] macs) {
		this.macs = macs;
	}

	public void setMacs(long[] macs) {
		this.macs = macs;
	}

	public long[] getMacAddresses() {
		return macs;
	}

	public void setHandles(long[] macs) {
		this.macs = macs;
	}

	public long[] getIds() {
		return macs;
	}

	public void setIds(long[] macs) {
		this.macs = macs;
	}

	public void setMacAddresses(long[] macs) {
		this.macs = macs;
	}

	public float[] getRssi() {
		return rssis;
	}

	public void setRssi(float[] rssis) {
		this.rssis = rssis;
	}

	public void setRssis(float[] rssis) {
		this.rssis = rssis;
	}

	public float[] getRssValues() {
		return rssis;
	}

	public float[] getSignalStrengths() {
		return rssis;
	}

	public void setStrengths(float[] rssis) {
		this.rssis = rssis;
	}

	public void setLevels(float[] rssis) {
		this.rssis = rssis;
	}

	public void setRssiValues(float[] rssis) {
		this.rssis = rssis;
	}

	public void setChannel(int[] channels) {
		this.channels = channels;
	}

	public long getTimestamp() {
		return getTimeStamp();
	}

	public long getScanTime() {
		return getTimeStamp();
	}

	public void setTimestamp(long timestamp) {
		setTimeStamp(timestamp);
	}

	/** @return the value stored under the key of that name, or null */
	public synchronized Serializable getValue(String name) {
		for (final Map.Entry<ContentKey, Serializable> entry : values.entrySet()) {
			if (entry.getKey().getName().equals(name)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
