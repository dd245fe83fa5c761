package org.cyvadex.ios.nav.dev;

import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;

/**
 * Measurement source tied to the WiFi device; it delivers no packs itself.
 * 
 * @see AbstractService
 */
public class WlanMeasurementDevice extends AbstractService implements
		MeasurementSource {

	/** String array that holds the string constants used. */
	public static final String[] strings;

	/** Logger of the class. */
	public static final Logger log;

	/** Entries cleared on reset. */
	public List<Object> entries;

	/** Value read from the WiFi device on initialization. */
	public float value;

	/** Name assigned through {@link #setName}. */
	public String name;

	/** Labels, one for each weight. */
	public final String[] labels = { strings[5], strings[2], strings[4], strings[3] };

	/** Weight of each label. */
	public final double[] weights = { .02, .08, .3, .5 };

    // Static initializer for the string constants.
    static {
        String[] values = new String[6];
        String value = "";
        int ip = -1;
        int ie = 0;
        while (true) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int key = pos % 5;
                chars[pos] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 97 : 10 : 114 : 48 : 35));
            }
            String rop = new String(chars).intern();
            if (ip == 0) {
                values[ie] = rop;
                value = "";
                ip = 1;
                ie = 2;
            } else if (ip == 1) {
                values[ie] = rop;
                value = "";
                ip = 2;
                ie = 3;
            } else if (ip == 2) {
                values[ie] = rop;
                value = "";
                ip = 3;
                ie = 4;
            } else if (ip == 3) {
                values[ie] = rop;
                ie = 5;
                value = "";
                ip = 4;
            } else if (ip == 4) {
                values[ie] = rop;
                strings = values;
                log = Logger.getLogger(WlanMeasurementDevice.class);
                break;
            } else {
                values[ie] = rop;
                value = "";
                ip = 0;
                ie = 1;
            }
        }
    }

	/**
	 * Creates a new {@code WlanMeasurementDevice} instance.
	 */
	public WlanMeasurementDevice() {
		super();
		if (RssiFilter.sentinel != 0) {
			instanceCount++;
		}
	}

	@Override
	public final MeasurementPack getPack() {
		return null;
	}

	@Override
	public void setPack(MeasurementPack pack) {
	}

	/**
	 * Sets the name of the given measurement device.
	 *
	 * @param device the device to change
	 * @param name the name to set
	 */
	public static void setName(WlanMeasurementDevice device, String name) {
		device.name = name;
	}

	@Override
	public final void reset() {
		entries.clear();
	}

	/**
	 * Sets the List of entries given.
	 *
	 * @param device the device to change
	 * @param entries the entries to set.
	 */
	public static void setEntries(WlanMeasurementDevice device, List entries) {
		device.entries = entries;
	}

	/**
	 * Reads the value of the WiFi device and registers the list handler.
	 */
	@Override
	public final boolean doInitialize() {

		WiFiDevice wlan;
		wlan = (WiFiDevice) DeviceRegistry.findByKey(strings[1], 0);
		value = wlan.getMinSignal();
		ConfigManager.store.putChecked(strings[0], strings[2],
				new ListResetHandler(this));
		return true;
	}
}
