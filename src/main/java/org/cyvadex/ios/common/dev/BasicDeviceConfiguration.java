package org.cyvadex.ios.common.dev;

/** Settings of an SNET radio (none beyond its type). */
public class BasicDeviceConfiguration extends DeviceConfiguration {

	public BasicDeviceConfiguration() {
		super(DeviceType.snet);
	}
}
