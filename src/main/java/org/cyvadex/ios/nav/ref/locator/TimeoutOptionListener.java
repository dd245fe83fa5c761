/*
 * Sets the timeout of a DualSourceLocator from a configured value scaled by a factor read from the
 * configuration store; any number that does not parse gives a fixed fallback.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Helper class for setting the timeout of {@link DualSourceLocator}
 */
public class TimeoutOptionListener implements ValueChecker {
	
	public static final String[] keys;
	public final DualSourceLocator owner;
	
	static {
		// Fills three keys in order 0, 1, 2 by XOR-ing the chars of q with a repeating five-entry
		// mask and interning each result.
		String[] values = new String[3];
		int i = -1, j = 0;
		String q = "";
		while(true) {
			char[] chars = q.toCharArray();
			for (int len = chars.length, d = 0; len > d; ++d) {
				char mask;
				switch (d % 5) {
				case 0:
					mask = 100;
					break;
				case 1:
					mask = 103;
					break;
				case 2:
					mask = 45;
					break;
				case 3:
					mask = 116;
					break;
				default:
					mask = 23;
					break;
				}
				chars[d] ^= mask;
			}

			q = new String(chars).intern();
			if(i !=0) {
				if(i!=1) {
					values[j] = q;
					i = 0;
					q = "";
					j = 1;
				} else {
					values[j] = q;
					break;
				}
			} else {
				values[j] = q;
				j = 2;
				i = 1;
				q = "";
			}
		}
		keys = values;
	}
	
	public TimeoutOptionListener(final DualSourceLocator owner) {
		this.owner = owner;
	}

	@Override
	public boolean check(String key, String value) {
		try {
			DualSourceLocator.setTimeout(owner, Long.parseLong(value));
			// The raw value is stored first, then rescaled with truncating long division: value 5
			// and factor 2000 give 5 * 2000 / 1000 = 10.
			DualSourceLocator.setTimeout(owner, DualSourceLocator.getTimeout(owner) * Long.parseLong(ConfigManager.store.getOrDefault(keys[1],keys[2]))/1000);
		} catch (NumberFormatException e) {
			// Reached for a null or non-numeric value or factor; even after the first setTimeout
			// succeeded, the fallback of 3000 * 1000 = 3,000,000 replaces it. check returns true
			// in every case.
			DualSourceLocator.getLogger().warn(keys[0]);
			DualSourceLocator.setTimeout(owner, 3000 * 1000);
		}
		return true;

	}

}
