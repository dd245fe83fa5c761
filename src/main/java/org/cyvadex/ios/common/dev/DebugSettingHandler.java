package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets the signal offset of the WLAN configuration while enabled (the configuration saves it on release). */
public class DebugSettingHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;
	public boolean enabled;

	public DebugSettingHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public static void setEnabled(DebugSettingHandler handler, boolean enabled) {
		handler.enabled = enabled;
	}

	public boolean check(String key, String value) {
		if (enabled) {
			try {
				WiFiDeviceConfiguration.setOffset(configuration, Double.parseDouble(value));
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}
}
