package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Key listener for a timeout setting of the locator.
 */
public class TimeoutOption implements ValueChecker {
	public final TrackingLocator locator;

	public TimeoutOption(TrackingLocator locator) {
		this.locator = locator;
	}
	/**
	 * Parses the value as a long number and passes it to the locator.
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean check(String key, String s) {
		TrackingLocator.setTimeoutMillis(locator, Long.parseLong(s));
		return true;
	}
}
