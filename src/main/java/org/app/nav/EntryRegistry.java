/*
 * Keeps PollingDevice entries in the inherited components list and returns the one named
 * deviceName, reconfiguring it if it exists or creating and adding it if not. After each lookup,
 * PollingDevice.startFlag may be advanced, depending on AbstractService.counter.
 */
package org.app.nav;

import org.cyvadex.ios.common.LinkedComponent;
import org.cyvadex.ios.common.Marker4;
import org.cyvadex.ios.common.startup.AbstractService;

public class EntryRegistry extends LinkedComponent {

	public EntryRegistry() {
		this(strings[1], strings[0]);
	}
	
	public EntryRegistry(String name, String configFile) {
		super(name, configFile);
	}
	
	/**
	 * Linear scan in list order: the first device whose name equals deviceName wins, so later
	 * duplicates are never reconfigured. Every element must be a PollingDevice, or the cast
	 * throws.
	 */
	public PollingDevice findOrCreate(String deviceName, Marker4 config) {
		int state = PollingDevice.startFlag;
		PollingDevice device = null;
		PollingDevice result = null;
		boolean found = false;
		for (int i = 0; i < components.size(); i++) {
			device = (PollingDevice) components.get(i);
			found = (device.name.equals(deviceName));
			 if (found) {
				device.onConfigure(config);
				result = device;
				break;
			 }
		}
		
		if (result == null) {
			// The new device gets this registry's own name along with the config.
			device = new PollingDevice(deviceName, name, config);
			add(device);
			result = device;
		}
		
		// state was read before the search, so startFlag becomes that value plus one (for example
		// 4 becomes 5) whenever counter is non-zero.
		if (AbstractService.counter != 0) {
			PollingDevice.startFlag = state + 1;
		}
		return result;
	}
	
	public static final String[] strings;
	static {
		String[] buf = new String[2];
		int index = 0;
		char c;
		char[] chars;
		String s = "";
		int cleaner = -1;
		decode:
		while (true) {
			chars = s.toCharArray();
			for (int i = 0, e = chars.length; e > i; i++) {
				c = chars[i];
				switch (i % 5) {
				case 0:
					c ^= 47;
					break;
				case 1:
					c ^= 7;
					break;
				case 2:
					c ^= 7;
					break;
				case 3:
					c ^= 108;
					break;
				default:
					c ^= 29;
					break;
				}
				chars[i] = c;
			}
			s = new String(chars).intern();
			switch (cleaner) {
			case 0:
				buf[index] = s;
				strings = buf;
				break decode;
			default:
				buf[index] = s;
				cleaner = 0;
				s = "";
				index = 1;
			}
		}
	}

}
