package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Key listener for an integer setting of the locator.
 */
public class RetryLimitOption implements ValueChecker {
	public final TrackingLocator locator;

	public RetryLimitOption(TrackingLocator locator) {
		this.locator = locator;
	}
	/**
	 * Parses the value as an integer and passes it to the locator.
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean check(String key, String s) {
		TrackingLocator.setMaxRetries(locator, Integer.parseInt(s));
		return true;
	}
}
