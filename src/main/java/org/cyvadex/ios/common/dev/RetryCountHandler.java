package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets how many stations a scan of the WLAN device must see. */
public class RetryCountHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;

	public RetryCountHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public boolean check(String key, String value) {
		try {
			WiFiDeviceConfiguration.getDevice(configuration).setRetryCount(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
