package org.cyvadex.ios.nav.dev.ble;

import org.cyvadex.ios.common.dev.DeviceDriver;
import org.cyvadex.ios.common.dev.DriverDeviceConfiguration;
import org.cyvadex.ios.nav.data.BLEData;

/** The driver of a Bluetooth LE radio that reports the signal levels of the beacons it hears. */
public interface BLEDriver extends DeviceDriver {

	int getState(long id);

	int getLevel(long id, int index);

	boolean setDevice(long id, DriverDeviceConfiguration configuration);

	DriverDeviceConfiguration getDevice(long id);

	int isActive(long id);

	int checkReady(long id);

	int checkAvailable(long id);

	BLEData getData(long id);
}
