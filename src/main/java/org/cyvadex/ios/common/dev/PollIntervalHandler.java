package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets the poll interval of the WLAN device (milliseconds). */
public class PollIntervalHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;

	public PollIntervalHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public boolean check(String key, String value) {
		try {
			WiFiDeviceConfiguration.getDevice(configuration).setPollInterval(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
