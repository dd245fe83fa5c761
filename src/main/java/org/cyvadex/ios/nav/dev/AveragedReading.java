package org.cyvadex.ios.nav.dev;

/** The smoothed signal level of one MAC address in a {@link RssiFilter} and when it was last measured. */
public class AveragedReading {

	public final RssiFilter owner;
	public float value;
	public long timestamp;

	public AveragedReading(RssiFilter owner, float value, long timestamp) {
		this.owner = owner;
		this.value = value;
		this.timestamp = timestamp;
	}

	public static float getValue(AveragedReading reading) {
		return reading.value;
	}

	public static void setValue(AveragedReading reading, float value) {
		reading.value = value;
	}

	public static long getTimestamp(AveragedReading reading) {
		return reading.timestamp;
	}

	public static void setTimestamp(AveragedReading reading, long timestamp) {
		reading.timestamp = timestamp;
	}
}
