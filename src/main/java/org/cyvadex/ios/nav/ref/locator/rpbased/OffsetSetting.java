/*
 * Configuration checker for the bound WeightedDistanceLocator's missWeight, the penalty per MAC
 * seen only in the pack. A successful parse stores the weight and enables countUnmatched unless
 * the weight is exactly zero. A parse failure is logged as a warning and returns false; the write
 * happens only after parsing, so both fields keep their old values.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class OffsetSetting implements ValueChecker {
	public final WeightedDistanceLocator locator;
	public static final String warnMessage;

	// the message is stored encoded and decoded at class load
	static {
		char[] chars = "".toCharArray();
		for(int j = 0; j < chars.length; j++) {
			chars[j] ^= (j % 5 == 0) ? 115
					: (j % 5 == 1) ? 53
					: (j % 5 == 2) ? 26
					: (j % 5 == 3) ? 7
					: 78;
		}
		warnMessage = new String(chars).intern();
	}

	public OffsetSetting(WeightedDistanceLocator locator) {
		this.locator = locator;
	}
	
	@Override
	public boolean check(String key, String value) {
		boolean result = false;
		try {
			WeightedDistanceLocator.setMissWeight(locator, Float.parseFloat(value));
			WeightedDistanceLocator.setCountUnmatched(locator, WeightedDistanceLocator.getMissWeight(locator) != .0f);
			result = true;
		} catch(NumberFormatException nfe) {
			WeightedDistanceLocator.getLogger().warn(warnMessage);
		}
		return result;
	}
}
