/*
 * Configuration checker for the bound WeightedDistanceLocator's threshold, the bound its accept
 * method compares candidate scores with. Parsed floats are stored without any range check. An
 * unparsable value is logged as a warning and returns false, leaving the previous threshold in
 * effect.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ThresholdSetting implements ValueChecker {
	public final WeightedDistanceLocator locator;
	public static final String warnMessage;

	// the message is stored encoded and decoded at class load
	static {
		char[] chars = "".toCharArray();
		for(int j = 0; j < chars.length; j++) {
			chars[j] ^= (j % 5 == 0) ? 59
					: (j % 5 == 1) ? 36
					: (j % 5 == 2) ? 123
					: (j % 5 == 3) ? 111
					: 14;
		}
		warnMessage = new String(chars).intern();
	}

	public ThresholdSetting(WeightedDistanceLocator locator) {
		this.locator = locator;
	}
	
	@Override
	public boolean check(String key, String value) {
		boolean result = false;
		try {
			WeightedDistanceLocator.setThreshold(locator, Float.parseFloat(value));
			result = true;
		} catch(NumberFormatException nfe) {
			WeightedDistanceLocator.getLogger().warn(warnMessage);
		}
		return result;
	}
}
