package org.cyvadex.ios.common.dev;

/**
 * How {@link DeviceRegistry} makes a device: from its driver (the interface's Impl class) or as the library's
 * simulator (the ImplSim class) in one of its modes.
 */
public final class Category {

	/** Suffix of the implementing class after the device interface's name. */
	public final String suffix;

	private Category(String suffix) {
		this.suffix = suffix;
	}

	/** A device found by scanning its driver's adapters, or one on given hardware. */
	public static final Category SCANNED = new Category("Impl"), hardware = SCANNED;

	/** Simulator modes: packs from a recorded file, a trail replay, a position lookup service, an SNET or a BLE radio. */
	public static final Category replayFile = new Category("ImplSim"), trailReplay = new Category("ImplSim"),
			positionLookup = new Category("ImplSim"), snet = new Category("ImplSim"), ble = new Category("ImplSim");

	/** The WLAN device types a configuration can force. */
	public static final Category WIFI_DEFAULT = replayFile, WIFI_SECOND = trailReplay, WIFI_THIRD = positionLookup,
			WIFI_FOURTH = snet;
}
