/*
 * Parses a configuration value as a whole number and stores it on the navigator as its minimum
 * cycle time in milliseconds.
 */
package org.cyvadex.ios.nav.ref.locator.apposbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class IntervalConfigListener implements ValueChecker {

	public final MacPositionNavigator navigator;

	public IntervalConfigListener(MacPositionNavigator navigator) {
		
		super();
		
		this.navigator = navigator;
	}

	
	@Override
	public boolean check(String key, String value) {
		
		// A value that is not a number throws NumberFormatException, and the navigator is then
		// left unchanged.
		long millis = Long.parseLong(value);
		MacPositionNavigator.setMinCycleMillis(this.navigator, millis);
		
		return true;
	}
}
