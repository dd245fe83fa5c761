/*
 * Settings callback that turns a configuration value into the target locator's prefer-secondary
 * switch, which is on only when the value equals the class constant, ignoring case.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class BooleanSettingListener implements ValueChecker {

	public static final String expected = decode("");

	public final DualSourceLocator target;
	
	public BooleanSettingListener(DualSourceLocator target) {
		this.target = target;
	}

	// Decodes an encoded text constant.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mod = i % 5;
			// Each character is XORed with one of five key values, chosen by its position modulo
			// 5, and the result is interned.
			chars[i] = (char) (chars[i] ^ (mod == 0 ? 36 : mod == 1 ? 116 : mod == 2 ? 66 : mod == 3 ? 44 : 21));
		}
		return new String(chars).intern();
	}

	@Override
	public boolean check(String key, String v) {
		DualSourceLocator.setPreferSecondary(target, expected.equalsIgnoreCase(v));
		// Every value is accepted.
		return true;
	}
}
