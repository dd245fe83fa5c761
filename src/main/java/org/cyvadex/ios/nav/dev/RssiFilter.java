/*
 * Smooths per-MAC RSSI readings across scans and builds a vector from them. setPack blends each
 * incoming value into an AveragedReading keyed by MAC and drops readings that are older than
 * timeoutMillis relative to the incoming pack. It then calls emitFiltered, which rebuilds lastPack
 * from the surviving readings. With mode at 0, an unchanged MAC set keeps the previous order and
 * forwards nothing; otherwise the new vector goes to PackProcessor.process. getPack exposes
 * lastPack only when some value exceeds the threshold.
 */
package org.cyvadex.ios.nav.dev;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.data.PackProcessor;

/**
 * Averages RSSI values from a scan.
 */
public class RssiFilter extends AbstractService implements MeasurementSource {
	/**
	 * Shared static read at the start of several methods here and by SmoothingFilter; 0 selects
	 * the paths described in these comments.
	 */
	public static int mode;
	public static int sentinel;
	public static final String[] strings;
	/**
	 * Hashtable, so single reads and writes are synchronized; setPack also locks the whole filter.
	 */
	public Map<Long, AveragedReading> readings = new Hashtable<>();
	/**
	 * Set by setPack and read by emitFiltered: changed means a MAC was added, expired means one
	 * was dropped.
	 */
	public boolean changed, expired;
	public long timeoutMillis;
	public MeasurementPack lastPack = new MeasurementPack();
	public float alpha;
	/**
	 * Set to false by emitFiltered when any smoothed value is above threshold; getPack reads the
	 * inverted sense.
	 */
	public boolean withinThreshold = true;
	public short threshold;
	public boolean enabled;

	/**
	 * Builds a new lastPack from readings, replacing the old object rather than changing it.
	 */
	private void emitFiltered(MeasurementPack pack) {
		int mode = RssiFilter.mode;
		float[] rssi = new float[readings.size()];
		int i = 0;

		// The old order is reused only when no MAC was added, none expired, and the count matches.
		// Example: last MACs [A,B] and the scan again has A and B, so the order stays [A,B] with
		// fresh values.
		if (!changed && !expired && rssi.length == lastPack.MAC.length) {
			// Same set of MAC addresses: keep the order of the last vector and refresh the values
			withinThreshold = true;
			// The clone keeps the new pack from sharing its MAC array with the previous pack.
			long[] mac = lastPack.MAC.clone();
			long[] macA = lastPack.MAC;

			if (mode != 0 || i < macA.length) {
				do {
					long value = macA[i];
					rssi[i] = AveragedReading.getValue(readings.get(Long.valueOf(value)));

					// The short threshold is widened to float for the comparison.
					if (rssi[i] > threshold) {
						withinThreshold = false;
					}
				} while (++i < macA.length);
			}

			lastPack = new MeasurementPack();
			lastPack.timestamp = pack.timestamp;
			lastPack.MAC = mac;
			lastPack.RSSI = rssi;

			// With mode 0, the unchanged case ends here without calling PackProcessor.
			if (mode == 0) {
				return;
			}
		}

		// The set of MAC addresses changed: rebuild the vector and pass it on
		withinThreshold = true;
		// The rebuilt order follows Hashtable key iteration, which is unspecified and can differ
		// from scan to scan.
		long[] mac = new long[readings.size()];
		Iterator<Long> it = readings.keySet().iterator();

		if (mode != 0 || it.hasNext()) {
			do {
				long value = it.next().longValue();
				mac[i] = value;
				rssi[i] = AveragedReading.getValue(readings.get(Long.valueOf(value)));

				if (rssi[i] > threshold) {
					withinThreshold = false;
				}

				i++;
			} while (it.hasNext());
		}

		lastPack = new MeasurementPack();
		lastPack.timestamp = pack.timestamp;
		lastPack.MAC = mac;
		lastPack.RSSI = rssi;
		PackProcessor.process(lastPack);
	}
	
	@Override
	public MeasurementPack getPack() {
		// Returns null while every value is at or below threshold.
		if (!withinThreshold) {
			return lastPack;
		}
		
		return null;
	}

	@Override
	public synchronized void setPack(MeasurementPack pack) {
		int mode = RssiFilter.mode;
		// The flags are cleared first, so a null pack leaves getPack returning the previous
		// lastPack.
		withinThreshold = false;
		changed = false;
		expired = false;

		if (pack == null) {
			return;
		}

		int i = 0;

		if (mode != 0 || i < pack.MAC.length) {
			do {
				long macL = pack.MAC[i];

				if (readings.containsKey(macL)) {
					AveragedReading ar = readings.get(macL);
					// Example: alpha 3, old -60 and new -80 give (-180 - 80) / 4 = -65.
					AveragedReading.setValue(ar, (AveragedReading.getValue(ar) * alpha + pack.RSSI[i]) / (alpha + 1.0F));
					AveragedReading.setTimestamp(ar, pack.timestamp);

					// continue jumps to the loop test, so under mode 0 an existing reading is not
					// replaced below.
					if (mode == 0) {
						continue;
					}
				}

				// A MAC not yet tracked starts at its raw value and marks the set as changed.
				AveragedReading r = new AveragedReading(this, pack.RSSI[i], pack.timestamp);
				readings.put(macL, r);
				changed = true;
			} while (++i < pack.MAC.length);
		}

		// Process timeouts

		List removeList = new ArrayList();
		// Keys are collected first and removed afterwards, so the map is not changed during its
		// own iteration.
		Iterator<Long> it = readings.keySet().iterator();

		if (mode != 0 || it.hasNext()) {
			do {
				long k = it.next().longValue();
				AveragedReading reading = readings.get(k);

				// Example: timeout 5000, reading at 1000, pack at 7000 gives 6000 > 5000, so the
				// reading is dropped.
				if (pack.timestamp - AveragedReading.getTimestamp(reading) > timeoutMillis) {
					removeList.add(Long.valueOf(k));
					expired = true;
				}
			} while (it.hasNext());
		}

		for (int j = 0; j < removeList.size(); j++) {
			readings.remove(removeList.get(j));
		}
		
		emitFiltered(pack);
	}
	
	@Override
	public void reset() {
		// Only the readings are discarded; lastPack and the flags keep their values.
		readings = new Hashtable<>();
	}

	public static boolean isEnabled(RssiFilter rssiFilter) {
        return rssiFilter.enabled;
    }

    public static void setThreshold(RssiFilter rssiFilter, short i) {
        rssiFilter.threshold = i;
    }

    public static void setAlpha(RssiFilter rssiFilter, float f) {
        rssiFilter.alpha = f;
    }

    public static void setTimeoutMillis(RssiFilter rssiFilter, long l) {
        rssiFilter.timeoutMillis = l;
    }

    public static long getTimeoutMillis(RssiFilter rssiFilter) {
        return rssiFilter.timeoutMillis;
    }

	@Override
	public boolean doInitialize() {
		int mode = RssiFilter.mode;
		// The flag is only ever turned on here, never back off.
		String s = ConfigManager.store.getOrDefault(strings[0], Keys.FALSE_TEXT);

		if (Boolean.valueOf(s).booleanValue()) {
			enabled = true;
		}

		// Registers checked handlers for three configuration keys, each given this filter.
		ConfigManager.store.putChecked(strings[4], strings[3], new LongIntervalHandler(this));
		ConfigManager.store.putChecked(strings[2], strings[6], new FloatConfigHandler(this));
		ConfigManager.store.putChecked(strings[5], strings[1], new MacListener(this));

		// Changing the static mode affects every instance and SmoothingFilter, which reads the
		// same field.
		if (AbstractService.startupMode != 0) {
			RssiFilter.mode = mode + 1;
		}

		return true;
	}

	static {
		// Fills the seven-entry table by the same per-pass XOR and state advance, then publishes
		// it.
		String[] decoded = new String[7];
		String encoded = "";
		int state = -1;
		int index = 0;
		while (true) {
			char[] cs = encoded.toCharArray();
			int length = cs.length;
			for (int pos = 0; length > pos; pos++) {
				char c = cs[pos];
				switch (pos % 5) {
				case 0:
					c = (char) (c ^ 0x40);
					break;
				case 1:
					c = (char) (c ^ 0x10);
					break;
				case 2:
					c = (char) (c ^ 0x1f);
					break;
				case 3:
					c = (char) (c ^ 0x56);
					break;
				default:
					c = (char) (c ^ 0x8);
				}
				cs[pos] = c;
			}
			String value = new String(cs).intern();
			switch (state) {
			case 0:
				decoded[index] = value;
				encoded = "";
				state = 1;
				index = 2;
				continue;
			case 1:
				decoded[index] = value;
				encoded = "";
				state = 2;
				index = 3;
				continue;
			case 2:
				decoded[index] = value;
				encoded = "";
				state = 3;
				index = 4;
				continue;
			case 3:
				decoded[index] = value;
				encoded = "";
				state = 4;
				index = 5;
				continue;
			case 4:
				decoded[index] = value;
				index = 6;
				encoded = "";
				state = 5;
				continue;
			case 5:
				decoded[index] = value;
				strings = decoded;
				break;
			default:
				decoded[index] = value;
				encoded = "";
				state = 0;
				index = 1;
				continue;
			}
			break;
		}
	}
}
