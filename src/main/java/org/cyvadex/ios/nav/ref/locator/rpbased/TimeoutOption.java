package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Key listener for a timeout setting of the locator.
 */
public class TimeoutOption implements ValueChecker {
	public final RpBasedLocator3 locator;

	public TimeoutOption(RpBasedLocator3 locator) {
		this.locator = locator;
	}
	/**
	 * Parses the value as a long number and passes it to the locator.
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean check(String key, String s) {
		RpBasedLocator3.setTimeoutMillis(locator, Long.parseLong(s));
		return true;
	}
}
