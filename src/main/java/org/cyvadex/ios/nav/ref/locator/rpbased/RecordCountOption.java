package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Key listener for count of records used for positioning.
 */
public class RecordCountOption implements ValueChecker {
	public static final String message;
	public final ReferencePointLocator locator;

	/**
	 * Constructs an instance which affects given locator.
	 * @param locator the affected locator
	 */
	public RecordCountOption(ReferencePointLocator locator) {
		this.locator = locator;
	}
	/**
	 * Validates and loads value of records count to use for location and passes to locator.
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean check(String keys, String val) {
		try {
			ReferencePointLocator.setMinPgs(locator, Integer.parseInt(val));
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
			chars[pos] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 109 : 87 : 119 : 10 : 125));
		}
		message = new String(chars).intern();
	}
}
