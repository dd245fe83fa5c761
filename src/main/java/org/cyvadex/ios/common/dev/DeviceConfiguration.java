package org.cyvadex.ios.common.dev;

/** The settings a device hands its driver when it opens it. */
public class DeviceConfiguration {

	public final DeviceType type;

	public DeviceConfiguration(DeviceType type) {
		this.type = type;
	}

	public DeviceType getType() {
		return type;
	}
}
