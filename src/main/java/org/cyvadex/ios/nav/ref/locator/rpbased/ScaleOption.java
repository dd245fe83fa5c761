package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Key listener for the locator's size factor config.
 */
public class ScaleOption implements ValueChecker {
	public static final String message;
	public final ReferencePointLocator locator;

	/**
	 * Constructs an instance for given locator.
	 * @param locator the locator to be managed
	 */
	public ScaleOption(ReferencePointLocator locator) {
		this.locator = locator;
	}
	/**
	 * Validates and loads the size factor and passes it to locator, also as its base gain. If the
	 * value is not a decimal number, it's ignored.
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean check(String key, String s) {
		try {
			ReferencePointLocator.setSizeFactor(locator, Float.parseFloat(s));
			ReferencePointLocator.setBaseGain(locator, ReferencePointLocator.getSizeFactor(locator));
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
			chars[pos] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 53 : 24 : 9 : 110 : 64));
		}
		message = new String(chars).intern();
	}
}
