package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets the SSIDs a WLAN device keeps. */
public class ListSettingHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;

	public ListSettingHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public boolean check(String key, String value) {
		WiFiDeviceConfiguration.getDevice(configuration).setNames(WiFiDeviceConfiguration.parseNamesFor(configuration, value));
		return true;
	}
}
