package org.cyvadex.ios.common.dev;

/** One adapter a driver finds: its name (the address the driver opens) and its type or description. */
public class DeviceAdapterInfo {

	public final String name;
	public final String type;

	public DeviceAdapterInfo(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String toString() {
		return name + " " + type;
	}
}
