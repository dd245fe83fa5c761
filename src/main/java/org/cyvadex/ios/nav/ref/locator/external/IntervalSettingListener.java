/*
 * Applies a changed configuration value as the navigator's update interval; text that
 * Long.parseLong rejects throws instead of returning false.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import org.cyvadex.ios.common.conf.ValueChecker;

public class IntervalSettingListener implements ValueChecker {

	public final GPSNavigator navigator;
	
	public IntervalSettingListener(GPSNavigator navigator) {
		this.navigator = navigator;
	}

	@Override
	public boolean check(String key, String value) {
		
		GPSNavigator.setUpdateInterval(navigator, Long.parseLong(value));
		return true;
	}
}
