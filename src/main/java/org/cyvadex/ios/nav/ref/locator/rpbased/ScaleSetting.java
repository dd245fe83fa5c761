/*
 * Parses a float and writes it directly into the scale field of the bound AbstractRefLocator, with
 * no range check. A NumberFormatException is caught, logged as a warning and reported as false, so
 * scale keeps its earlier value.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ScaleSetting implements ValueChecker {
	public final AbstractRefLocator settings;
	public static final String warnMessage;

	// the message is stored encoded and decoded at class load
	static {
		char[] chars = "".toCharArray();
		for(int j = 0; j < chars.length; j++) {
			chars[j] ^= (j % 5 == 0) ? 105
					: (j % 5 == 1) ? 97
					: (j % 5 == 2) ? 5
					: (j % 5 == 3) ? 55
					: 70;
		}
		warnMessage = new String(chars).intern();
	}

	public ScaleSetting(AbstractRefLocator settings) {
		this.settings = settings;
	}
	
	@Override
	public boolean check(String key, String value) {
		boolean result = false;
		try {
			settings.scale = Float.parseFloat(value);
			result = true;
		} catch(NumberFormatException nfe) {
			AbstractRefLocator.getLog().warn(warnMessage);
		}
		return result;
	}
}
