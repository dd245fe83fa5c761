/*
 * Parses the value as a float and stores it as the ratio of the bound FlagHolder. Any float is
 * accepted, including negatives and NaN. An unparsable value is logged as a warning through
 * FlagHolder's logger, and check returns false with the ratio unchanged.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class RangeSetting implements ValueChecker {
	public final FlagHolder settings;
	public static final String warnMessage;

	// the message is stored encoded and decoded at class load
	static {
		char[] chars = "".toCharArray();
		for(int j = 0; j < chars.length; j++) {
			chars[j] ^= (j % 5 == 0) ? 49
					: (j % 5 == 1) ? 77
					: (j % 5 == 2) ? 53
					: (j % 5 == 3) ? 2
					: 66;
		}
		warnMessage = new String(chars).intern();
	}

	public RangeSetting(FlagHolder settings) {
		this.settings = settings;
	}
	
	@Override
	public boolean check(String key, String value) {
		boolean result = false;
		try {
			FlagHolder.setRatio(settings, Float.parseFloat(value));
			result = true;
		} catch(NumberFormatException nfe) {
			FlagHolder.logger().warn(warnMessage);
		}
		return result;
	}
}
