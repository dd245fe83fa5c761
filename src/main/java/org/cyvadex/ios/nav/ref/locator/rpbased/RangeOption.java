package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Key listener to change range of environmental models.
 */
public class RangeOption implements ValueChecker {
	public static final String message;
	public final FlagHolder locator;

	/**
	 * Constructs an instance for given locator.
	 * @param locator the locator to be managed
	 */
	public RangeOption(FlagHolder locator) {
		this.locator = locator;
	}
	/**
	 * Sets value of range.
	 * @return {@inheritDoc} <code>false</code> if value is not a valid float number, <code>true</code>
	 * otherwise
	 */
	@Override
	public boolean check(String key, String s) {
		try {
			FlagHolder.setMinSignal(locator, Float.parseFloat(s));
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
			chars[pos] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 75 : 8 : 107 : 112 : 94));
		}
		message = new String(chars).intern();
	}
}
