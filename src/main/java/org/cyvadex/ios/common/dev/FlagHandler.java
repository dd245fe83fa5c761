package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets whether the WLAN configuration is ready. */
public class FlagHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;

	public FlagHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public boolean check(String key, String value) {
		WiFiDeviceConfiguration.setReady(configuration, Boolean.parseBoolean(value));
		return true;
	}
}
