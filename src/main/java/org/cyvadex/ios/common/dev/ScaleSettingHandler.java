package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets the scale of the WLAN configuration. */
public class ScaleSettingHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;

	public ScaleSettingHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public boolean check(String key, String value) {
		try {
			configuration.scale = Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
