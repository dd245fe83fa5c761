package org.app.nav;

import org.cyvadex.ios.common.Marker4;

/** Names the device (name and index) a {@link PollingDevice} polls. */
public class ServiceDescriptor implements Marker4 {

	public final String deviceName;
	public final int deviceNumber;

	public ServiceDescriptor(String deviceName, int deviceNumber) {
		this.deviceName = deviceName;
		this.deviceNumber = deviceNumber;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getDeviceNumber() {
		return deviceNumber;
	}
}
