package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Key listener for filter of received device signals considered by this locator.
 */
public class MinRssiOption implements ValueChecker {
	public static final String message;
	public final ReferencePointLocator locator;

	/**
	 * Constructs an instance for given locator.
	 * @param locator the locator to be managed
	 */
	public MinRssiOption(ReferencePointLocator locator) {
		this.locator = locator;
	}
	/**
	 * Validates and loads minimum level of received signals from its value and passes to locator. If the
	 * value is not an integer number, it's ignored.
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean check(String key, String s) {
		try {
			ReferencePointLocator.setMinRssi(locator, Integer.parseInt(s));
		} catch (NumberFormatException e) {
			ReferencePointLocator.getLogger().warn(message);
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
			chars[pos] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 67 : 83 : 78 : 99 : 74));
		}
		message = new String(chars).intern();
	}
}
