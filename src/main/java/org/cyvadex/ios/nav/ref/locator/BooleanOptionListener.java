/*
 * Routes configuration entries for an AbstractSensorLocator to two boolean settings: check
 * compares the key, ignoring case, with keys[0] and keys[1] and passes the parsed value to the
 * matching static setter on the owner.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Helper class used by {@link AbstractSensorLocator} for setting its boolean options.
 */
public class BooleanOptionListener implements ValueChecker {
	
	public final static String[] keys;
	public final AbstractSensorLocator owner;
	
	static {
		// Fills keys in two passes: each pass XORs every char of q with a mask picked by position
		// modulo 5 and interns the result; the i/j state stores the first pass in slot 0 and the
		// second in slot 1.
		String[] values = new String[2];
		String q = "";
		int i = -1, j = 0;
		while(true) {
			char[] chars = q.toCharArray();
			for (int len = chars.length, d = 0; len > d; ++d) {
				char mask;
				switch (d % 5) {
				case 0:
					mask = '\\';
					break;
				case 1:
					mask = 23;
					break;
				case 2:
					mask = 112;
					break;
				case 3:
					mask = ';';
					break;
				default:
					mask = 86;
					break;
				}
				chars[d] ^= mask;
			}

			q = new String(chars).intern();
			if (i !=0) {
				values[j] = q;
				q = "";
				i = 0;
				j = 1;
			} else {
				values[j] = q;
				break;
			}
		}
		keys = values;
	}
	public BooleanOptionListener(AbstractSensorLocator owner) {
		this.owner = owner;
	}
	@Override
	public boolean check(String key, String value) {
		// When debugFlag is set, a match does not return, so both keys are tested and the method
		// ends with false.
		boolean g = AbstractSensorLocator.debugFlag;
		if (key.equalsIgnoreCase(keys[0])) {
			// Boolean.parseBoolean yields true only for "true" in any case; null or any other text
			// gives false.
			AbstractSensorLocator.setUseAdaptiveStep(owner, Boolean.parseBoolean(value));
			if(!g){return true;}
		}
		if (key.equalsIgnoreCase(keys[1])) {
			AbstractSensorLocator.setUseMagneticCorrection(owner, Boolean.parseBoolean(value));
			if(!g){return true;}
		}
		return false;
	}
	
}
