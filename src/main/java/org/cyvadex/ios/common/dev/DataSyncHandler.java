package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Hands the enabling and SSID settings to the WLAN configuration. */
public class DataSyncHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;

	public DataSyncHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public boolean check(String key, String value) {
		WiFiDeviceConfiguration.handleSetting(configuration, key, value);
		return true;
	}
}
