/*
 * Holds a configuration value and passes it to PositionSourceFactory to build a position source,
 * which is installed as the GPSNavigator's updater either when isReady runs or at once in
 * checkPair.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import org.cyvadex.ios.nav.pos.PositionSourceFactory;
import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.PropertyValidator;

public class GpsConfigListener implements PropertyValidator, Checkable
{
	public final GPSNavigator navigator;
	public String value;

	public GpsConfigListener(GPSNavigator nav) { navigator = nav; }
	@Override
	public boolean isReady() {
		GPSNavigator.setUpdater(navigator, PositionSourceFactory.createSource(value));
		return true;
	}
	@Override
	public boolean validateKey(String str) { return true; }
	@Override
	public boolean check(String key, String val) {
		this.value = val;
		return true;
	}
	@Override
	public boolean checkPair(String key, String val) {
		value = val;
		GPSNavigator.setUpdater(navigator, PositionSourceFactory.createSource(value));
		return true;
	}
}
