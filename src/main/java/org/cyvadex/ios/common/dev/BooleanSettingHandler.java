package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Switches the scanning (calibration) mode of the WLAN device: its packs then carry raw signal levels. */
public class BooleanSettingHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;

	public BooleanSettingHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public boolean check(String key, String value) {
		WiFiDeviceConfiguration.getDevice(configuration).setScanning(Boolean.parseBoolean(value));
		return true;
	}
}
