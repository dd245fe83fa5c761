package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets the queue of MAC addresses of the WLAN device (hexadecimal list, kept to the known addresses). */
public class LongSettingHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;

	public LongSettingHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public boolean check(String key, String value) {
		try {
			WiFiDeviceConfiguration.getDevice(configuration)
					.setQueuedIds(WiFiDeviceConfiguration.parseFilteredIdsFor(configuration, key, value));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
