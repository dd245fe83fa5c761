package org.cyvadex.ios.common.dev;

/** The kinds of devices {@link DeviceRegistry} holds. */
public final class DeviceType {

	public final String name;

	private DeviceType(String name) {
		this.name = name;
	}

	public static final DeviceType WIFI = new DeviceType("WIFI"), GPS = new DeviceType("GPS"),
			GSM = new DeviceType("GSM"), INS = new DeviceType("INS"), ACCELERATION = new DeviceType("ACCELERATION"),
			COMPASS = new DeviceType("COMPASS"), GYRO = new DeviceType("GYRO"), MFS = new DeviceType("MFS"),
			SERIAL = new DeviceType("SERIAL"), BATTERY = new DeviceType("BATTERY"), LOCATOR = new DeviceType("LOCATOR"),
			FRAME_SOURCE = new DeviceType("FRAME_SOURCE"), snet = new DeviceType("SNET"), ble = new DeviceType("BLE");

	public String toString() {
		return name;
	}
}
