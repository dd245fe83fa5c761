package org.cyvadex.ios.nav.dev.ble;

import org.cyvadex.ios.common.dev.Device;
import org.cyvadex.ios.nav.data.Data;

/**
 * A Bluetooth LE scanner device: its last scan as data (beacon addresses and signal levels).
 */
public interface BLEDevice extends Device {
	Data getData();
}
