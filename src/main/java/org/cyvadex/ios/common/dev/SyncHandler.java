package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets the MAC addresses a WLAN device keeps (hexadecimal list, or the name of a file of them), unless the
 * configuration just wrote that list itself. */
public class SyncHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;

	public SyncHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public boolean check(String key, String value) {
		if (WiFiDeviceConfiguration.isChanged(configuration)) {
			WiFiDeviceConfiguration.setChanged(configuration, false);
			return true;
		}
		final long[] ids;
		try {
			ids = WiFiDeviceConfiguration.loadIds(configuration, value);
		} catch (NumberFormatException e) {
			return false;
		}
		WiFiDeviceConfiguration.getDevice(configuration).setCachedIds(ids);
		return true;
	}
}
