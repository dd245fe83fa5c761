package org.cyvadex.ios.common.dev;

/** Serial settings of a magnetic field sensor: its address and how often its driver retries. */
public class DeviceSettings extends SerialConfiguration {

	public int retryCount = 3;

	public DeviceSettings() {
		super(DeviceType.MFS);
	}

	public String getAddress() {
		return portName;
	}

	public int getRetryCount() {
		return retryCount;
	}
}
