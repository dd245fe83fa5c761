package org.cyvadex.ios.nav.dev;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One WLAN scan: the MAC addresses seen and their signal strengths (same index), with the channel
 * and frequency of each when the driver knows them, and when the scan was taken.
 */
public class MeasurementPack implements Serializable {

	public static final long serialVersionUID = 1L;

	public static boolean flag;
	public static boolean flowFlag;

	public long[] MAC;
	public float[] RSSI;
	public int[] channels = new int[0];
	public int[] frequencies = new int[0];
	public long timestamp;
	public int configuredStations;

	public MeasurementPack() {
		this(0);
	}

	public MeasurementPack(int size) {
		MAC = new long[size];
		RSSI = new float[size];
		frequencies = new int[size];
	}

	/** Copies the other pack; an empty pack when there is none (a recorder's first copy). */
	public MeasurementPack(MeasurementPack other) {
		this(0);
		if (other == null) {
			return;
		}
		MAC = other.MAC.clone();
		RSSI = other.RSSI.clone();
		channels = other.channels.clone();
		frequencies = other.frequencies.clone();
		timestamp = other.timestamp;
		configuredStations = other.configuredStations;
	}

	public int[] getChannel() {
		return channels;
	}

	public void setChannels(int[] channels) {
		this.channels = channels;
	}

	public int[] getFrequencies() {
		return frequencies;
	}

	public void setFrequencies(int[] frequencies) {
		this.frequencies = frequencies;
	}

	public void setConfiguredStations(int count) {
		configuredStations = count;
	}

	/** Pads MAC and RSSI with empty entries up to the given length. */
	public void padTo(int length) {
		if (MAC.length < length) {
			MAC = Arrays.copyOf(MAC, length);
			RSSI = Arrays.copyOf(RSSI, length);
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MeasurementPack)) return false;
		MeasurementPack other = (MeasurementPack) obj;
		return timestamp == other.timestamp && Arrays.equals(MAC, other.MAC) && Arrays.equals(RSSI, other.RSSI);
	}

	public int hashCode() {
		return Arrays.hashCode(MAC) ^ (int) timestamp;
	}
}
