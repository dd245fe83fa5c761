package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Listener for the property that sets the interval of the locator.
 * When enabled by configuration, the timeout is rescaled by the interval
 * in seconds.
 */
public class PeriodConfListener implements ValueChecker {

	public final TrackingLocator owner;

	/**
	 * Installs interval listener for the given locator.
	 * 
	 * @param pos the locator to update
	 */
	public PeriodConfListener(TrackingLocator pos) {
		this.owner = pos;
	}

	@Override
	public boolean check(String key, String value) {
		TrackingLocator.setInterval(this.owner,
				Long.parseLong(value));
		boolean uf = Boolean.valueOf(ConfigManager.store.getProperty(
				"", org.cyvadex.ios.common.Keys.FALSE_TEXT)).
				booleanValue();
		if (uf) {
			// Rescale the timeout by the interval in seconds
			TrackingLocator target = owner;
			TrackingLocator.setTimeoutMillis(
					target, (long) (TrackingLocator.getTimeoutMillis(target)
							* (TrackingLocator.getInterval(owner) / 1000.0f)));
		}
		return true;
	}

}
