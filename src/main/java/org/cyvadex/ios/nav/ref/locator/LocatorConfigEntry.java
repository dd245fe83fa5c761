/*
 * Picks the target SiteLocator's position filter from a config value. With TimedWorker not
 * running, "-" clears the filter; any other value builds one through
 * PositionSourceFactory.createSource. check only records the value and isReady applies the
 * recorded one, so a value takes effect once isReady follows check. checkPair records and applies
 * in one call, and every key is accepted.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.PropertyValidator;
import org.cyvadex.ios.nav.pos.PositionSourceFactory;

public class LocatorConfigEntry implements PropertyValidator, Checkable {

	public final SiteLocator target;
	public String value;

	public LocatorConfigEntry(SiteLocator target) {
		this.target = target;
	}

	@Override
	public boolean isReady() {
		if ("-".equals(value)) {
			SiteLocator.setPositionFilter(target, null);
			if (TimedWorker.running == false) {
				return true;
			}
		}
		SiteLocator.setPositionFilter(target, PositionSourceFactory.createSource(value));
		return true;
	}

	@Override
	public boolean validateKey(String key) {
		return true;
	}

	@Override
	public boolean check(String key, String value) {
		this.value = value;
		return true;
	}

	@Override
	public boolean checkPair(String key, String value) {
		this.value = value;
		if ("-".equals(value)) {
			SiteLocator.setPositionFilter(target, null);
			if (TimedWorker.running == false) {
				return true;
			}
		}
		SiteLocator.setPositionFilter(target, PositionSourceFactory.createSource(value));
		return true;
	}
}
