/*
 * Parses the value as a float into the bound WiFiFingerprintLocator's exponent and rejects zero or
 * negative results, which are logged as an error and replaced by 2.0.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class MinRangeSetting implements ValueChecker {
	public final WiFiFingerprintLocator settings;
	public static final String errorMessage;

	// the message is stored encoded and decoded at class load
	static {
		char[] chars = "".toCharArray();
		for(int j = 0; j < chars.length; j++) {
			chars[j] ^= (j % 5 == 0) ? 63
					: (j % 5 == 1) ? 18
					: (j % 5 == 2) ? 109
					: (j % 5 == 3) ? 1
					: 45;
		}
		errorMessage = new String(chars).intern();
	}

	public MinRangeSetting(WiFiFingerprintLocator settings) {
		this.settings = settings;
	}
	
	@Override
	public boolean check(String key, String value) {
		WiFiFingerprintLocator.setExponent(settings, Float.parseFloat(value));
		// NaN fails this test and is kept, while -0.0 counts as zero and is replaced.
		if (WiFiFingerprintLocator.getExponent(settings) <= 0) {
			WiFiFingerprintLocator.getLog().error(errorMessage);
			WiFiFingerprintLocator.setExponent(settings, 2.0f);
			// A rejected value returns false unless FlagHolder.flag is set.
			if (!FlagHolder.flag) return false;
		}
		return true; 	
	}
}
