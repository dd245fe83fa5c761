package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Config listener that sets the window length of the locator.
 */
public class DelayConfListener implements ValueChecker {
	
	public final TrackingLocator owner;

	/**
	 * Installs as a listener for the given locator.
	 * 
	 * @param method the locator to update
	 */
	public DelayConfListener(TrackingLocator method) {
		this.owner = method;
	}

	@Override
	public boolean check(String key, String value) {
		TrackingLocator.setWindow(this.owner,
				Long.parseLong(value));
		return true;
	}

}
