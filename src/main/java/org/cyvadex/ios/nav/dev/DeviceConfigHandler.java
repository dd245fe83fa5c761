package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets how many samples the {@link WifiPositioner} takes. */
public class DeviceConfigHandler implements ValueChecker {

	public final WifiPositioner owner;

	public DeviceConfigHandler(WifiPositioner owner) {
		this.owner = owner;
	}

	public boolean check(String key, String value) {
		int count;
		try {
			count = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return false;
		}
		WifiPositioner.setSampleCount(owner, count);
		return true;
	}
}
