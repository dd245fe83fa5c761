/*
 * Applies exponential smoothing to each MAC's RSSI, writing results back into the incoming pack.
 * The constructor registers TimeoutListener and AlphaListener, which set timeoutMillis, alpha and
 * divisor from configuration. setPack keeps one SmoothedReading per MAC in a Hashtable and then
 * stores the modified pack, which getPack returns. It reads RssiFilter.mode to choose its control
 * path.
 */
package org.cyvadex.ios.nav.dev;

import java.util.Hashtable;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

public class SmoothingFilter extends AbstractService implements MeasurementSource {
	public static final String[] strings;
	public long timeoutMillis;
	/**
	 * Maps a boxed MAC to its SmoothedReading; reset replaces the whole table.
	 */
	public Hashtable readings = new Hashtable();
	public MeasurementPack lastPack;
	public float alpha;
	/**
	 * Set together with alpha by AlphaListener so that it equals alpha + 1.
	 */
	public float divisor;

	public SmoothingFilter() {
		// Registration happens at construction, so ConfigManager.store must already exist.
		ConfigManager.store.putChecked(strings[3], strings[1], new TimeoutListener(this));
		ConfigManager.store.putChecked(strings[0], strings[2], new AlphaListener(this));
	}
	
	@Override
	public MeasurementPack getPack() {
		return lastPack;
	}

	@Override
	public void setPack(MeasurementPack pack) {
		int mode = RssiFilter.mode;
		SmoothedReading reading = null;
		int i = 0;
		
		if (mode != 0 || i < pack.MAC.length) {
			do {
				Long l = new Long(pack.MAC[i]);
				reading = (SmoothedReading)readings.get(l);
				
				// A MAC seen for the first time is seeded with its raw value, and its pack entry
				// stays unchanged.
				if (reading == null) {
					 reading = new SmoothedReading(this);
					 reading.value = pack.RSSI[i];
					 reading.timestamp = pack.timestamp;
					 readings.put(l, reading);
					 
					 if (mode == 0) {
						continue;
					 }
				}
				
				long ts = pack.timestamp;
				
				// Only a gap shorter than timeoutMillis blends. Example: alpha 1, divisor 2,
				// stored -70 and new -50 give -60, which replaces the pack entry.
				if (ts - reading.timestamp < timeoutMillis) {
					reading.value *= alpha;
					reading.value += pack.RSSI[i];
					reading.value /= divisor;
					reading.timestamp = ts;
					// The caller's RSSI array is changed in place.
					pack.RSSI[i] = reading.value;
					
					if (mode == 0) {
						continue;
					}
				}
				
				// Under mode 0, this is reached only when the gap reached the timeout: the reading
				// restarts from the raw value.
				reading.value = pack.RSSI[i];
				reading.timestamp = pack.timestamp;
			} while (++i < pack.MAC.length);
		}
		
		// The same object the caller passed in is kept, not a copy.
		lastPack = pack;
	}
	
	@Override
	public void reset() {
		// Only the readings are discarded; lastPack is kept.
		readings = new Hashtable();
	}

    static {
        // Fills the four-entry table by a per-pass XOR with a key that cycles every five
        // positions, then publishes it.
        String[] decoded = new String[4];
        String encoded = "";
        int state = -1;
        int index = 0;
        while (true) {
            char[] cs = encoded.toCharArray();
            int length = cs.length;
            for (int pos = 0; length > pos; pos++) {
                char c = cs[pos];
                char key;
                switch (pos % 5) {
                case 0:
                    key = 'f';
                    break;
                case 1:
                    key = 'm';
                    break;
                case 2:
                    key = 't';
                    break;
                case 3:
                    key = 'A';
                    break;
                default:
                    key = 'J';
                    break;
                }
                cs[pos] = (char) (c ^ key);
            }
            String value = new String(cs);
            value = value.intern();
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
