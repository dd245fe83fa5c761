package org.cyvadex.ios.common.dev;

/** Settings of a BLE radio (none beyond its type). */
public class DriverDeviceConfiguration extends DeviceConfiguration {

	public DriverDeviceConfiguration() {
		super(DeviceType.ble);
	}
}
