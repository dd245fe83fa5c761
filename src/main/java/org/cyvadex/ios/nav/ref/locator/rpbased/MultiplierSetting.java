/*
 * Configuration checker for the bound WeightedDistanceLocator's pgsWeight, the weight on the PGS
 * term of its scores. A successful parse stores the weight and enables useMissingMacs unless the
 * weight is exactly zero. A parse failure is logged as a warning and returns false, leaving both
 * fields untouched because nothing is written before parsing succeeds.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class MultiplierSetting implements ValueChecker {
	public final WeightedDistanceLocator locator;
	public static final String warnMessage;

	// the message is stored encoded and decoded at class load
	static {
		char[] chars = "".toCharArray();
		for(int j = 0; j < chars.length; j++) {
			chars[j] ^= (j % 5 == 0) ? 58
					: (j % 5 == 1) ? 95
					: (j % 5 == 2) ? 8
					: (j % 5 == 3) ? 20
					: 43;
		}
		warnMessage = new String(chars).intern();
	}

	public MultiplierSetting(WeightedDistanceLocator locator) {
		this.locator = locator;
	}
	
	@Override
	public boolean check(String key, String value) {
		boolean result = false;
		try {
			WeightedDistanceLocator.setPgsWeight(locator, Float.parseFloat(value));
			// -0.0f also equals .0f, so it turns the flag off as well.
			WeightedDistanceLocator.setUseMissingMacs(locator, WeightedDistanceLocator.getPgsWeight(locator) != .0f);
			result = true;
		} catch(NumberFormatException nfe) {
			WeightedDistanceLocator.getLogger().warn(warnMessage);
		}
		return result;
	}
}
