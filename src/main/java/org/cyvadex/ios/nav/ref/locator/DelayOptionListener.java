/*
 * Turns a configured delay into the diagnostics timeout of a DualSourceLocator by scaling it with
 * a factor read from the configuration store; input that does not parse is logged and replaced by
 * a fixed timeout.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * {@link ValueChecker} implementation for evaluation of locator waiting time.
 */
public class DelayOptionListener implements ValueChecker {
	
	public final static String[] keys;
	public final DualSourceLocator owner;
	
	static {
		// Builds three keys in order: each pass XORs the chars of q with a repeating five-entry
		// mask and interns the result, and i/j move the store from slot 0 to 1 to 2.
		String[] values = new String[3];
		int j=0;
		int i=-1;
		String q="";
		while(true) {
			char[] chars = q.toCharArray();
			for (int len = chars.length, d = 0; len > d; ++d) {
				char mask;
				switch (d % 5) {
				case 0:
					mask = 43;
					break;
				case 1:
					mask = 22;
					break;
				case 2:
					mask = 99;
					break;
				case 3:
					mask = 121;
					break;
				default:
					mask = 41;
					break;
				}
				chars[d] ^= mask;
			}

			q = new String(chars).intern();
			if(i !=0) {
				if(i!=1) {
					values[j] = q;
					i = 0;
					j = 1;
					q = "";
				} else {
					values[j] = q;
					break;
				}
			} else {
				values[j] = q;
				j = 2;
				q = "";
				i = 1;
			}
		}
		keys = values;
	}
	
	
	public DelayOptionListener(final DualSourceLocator owner) {
		this.owner=owner;
	}
	
	@Override
	public boolean check(String key, String value) {
		try {
			// Long arithmetic with truncating division: value 30 and factor 2000 give 30 * 2000 /
			// 1000 = 60. Overflow wraps without error; a null or non-numeric string in either
			// parse lands in the catch.
			long period = Long.parseLong(value) * Long.parseLong(ConfigManager.store.getOrDefault(keys[0], keys[1])) / 1000;
			if (DualSourceLocator.getDiagnostics(owner) != null) {
				DualSourceLocator.getDiagnostics(owner).setTimeout(period);
			}
		} catch (NumberFormatException e) {
			DualSourceLocator.getLogger().warn(keys[2]);
			if (DualSourceLocator.getDiagnostics(owner) != null) {
				// Fallback is 1000 * 60000 = 60,000,000. Both branches skip the update when the
				// owner has no diagnostics, and check returns true either way.
				DualSourceLocator.getDiagnostics(owner).setTimeout(1000 * 60000);
			}
		}
		return true;
	}
}
