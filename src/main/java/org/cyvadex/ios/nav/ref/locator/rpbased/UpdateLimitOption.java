package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Key listener for an integer setting of the locator.
 */
public class UpdateLimitOption implements ValueChecker {
	public final TrackingLocator locator;

	public UpdateLimitOption(TrackingLocator locator) {
		this.locator = locator;
	}
	/**
	 * Parses the value as an integer and passes it to the locator.
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean check(String key, String s) {
		TrackingLocator.setMaxUpdates(locator, Integer.parseInt(s));
		return true;
	}
}
