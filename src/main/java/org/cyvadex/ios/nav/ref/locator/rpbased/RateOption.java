package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Key listener to change rate of environmental models.
 */
public class RateOption implements ValueChecker {
	public static final String message;
	public final FlagHolder locator;

	/**
	 * Constructs an instance for given locator.
	 * @param locator the locator to be managed
	 */
	public RateOption(FlagHolder locator) {
		this.locator = locator;
	}
	/**
	 * Sets value of rate.
	 * @return {@inheritDoc} <code>false</code> if value is not a valid float number, <code>true</code>
	 * otherwise
	 */
	@Override
	public boolean check(String key, String s) {
		try {
			FlagHolder.setDecay(locator, Float.parseFloat(s));
		} catch (NumberFormatException e) {
			FlagHolder.logger().warn(message);
			return false;
		}
		return true;
	}

	static {
		char[] chars = "".toCharArray();
		int length = chars.length;
		for (int pos = 0; length > pos; pos++) {
			char c = chars[pos];
			int mod = pos % 5;
			chars[pos] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 78 : 39 : 90 : 39 : 36));
		}
		message = new String(chars).intern();
	}
}
