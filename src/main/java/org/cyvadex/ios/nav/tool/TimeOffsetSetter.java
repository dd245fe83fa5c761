/*
 * Sets the owner's window from a configuration value. If the flag stored under keys[2] reads as
 * true, that window is multiplied by the factor under keys[1] (default keys[0]) divided by 1000.
 * The three keys are built once at class load.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Sets the owner's window and, when enabled in the configuration,
 * scales it by a configured factor given in thousandths.
 * 
 
 */
public class TimeOffsetSetter implements ValueChecker {
	public TimeOffsetSetter(NavigationService owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean check(String parameter, String value) {
		// No exception is caught here, so an unparsable value propagates to the caller before the
		// window changes.
		long stepSizeIncrement = Long.parseLong(value);
		NavigationService.setWindow(
			this.owner,
			stepSizeIncrement);
		// Boolean.valueOf yields true only for the text true in any letter case, so any other
		// stored flag leaves the unscaled window.
		if (Boolean.valueOf(ConfigManager.store.getOrDefault(
				keys[2], 
				Keys.FALSE_TEXT))) {
			float offsetMillis = Float.parseFloat(ConfigManager.store.getOrDefault(
					keys[1], 
					keys[0]));
			offsetMillis /= 1000.0f;
			// The product is truncated to a long. When the window reads 3200 and the factor is
			// 1500, the result is 3200 * 1.5 = 4800. With a factor of 333, 1065.6 is stored as
			// 1065.
			NavigationService.setWindow(
					this.owner,
					(long)(NavigationService.getWindow(this.owner)*offsetMillis));
		}
		return true;
	}
	
	public final NavigationService owner;
	public final static String[] keys;
	static {
		// Builds keys in index order 0, 1, 2 with the same XOR pass per entry, while vid moves
		// from -1 to 1 to 0 and the loop stops after the third.
		String[] skeys = new String[3];
		String key = "";
		int vid = -1;
		int next = 0;
		while (true) {
			char[] data = key.toCharArray();
			
			for (int i = 0; i < data.length; i++) {
		        switch (i % 5) {
		
		            case 0:
		                data[i] = (char) (data[i] ^ (char) (0x32));
		                break;
		            case 1:
		                data[i] = (char) (data[i] ^ (char) (0x10));
		                break;
		            case 2:
		                data[i] = (char) (data[i] ^ (char) (0x50));
		                break;
		            case 3:
		                data[i] = (char) (data[i] ^ (char) (0x1e));
		                break;
		            default:
		                data[i] = (char) (data[i] ^ (char) (0x29));
		                break;
		        }
		    }
			switch (vid) {
				case 0: {
					skeys[next] = new String(data).intern();
					break;
				}
				case 1: {
					skeys[next] = new String(data).intern();
					key = "";
					vid = 0;
					next = 2;
					continue;
				}
				default: {
					skeys[next] = new String(data).intern();
					key = "";
					vid = 1;
					next = 1;
					continue;
				}
			}
			break;
		}
		keys = skeys;
	}
}
