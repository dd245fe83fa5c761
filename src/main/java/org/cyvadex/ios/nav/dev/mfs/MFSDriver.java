package org.cyvadex.ios.nav.dev.mfs;

import org.cyvadex.ios.common.dev.DeviceDriver;
import org.cyvadex.ios.common.dev.DeviceSettings;
import org.cyvadex.ios.nav.data.MFSData;

/** The driver of a magnetic field sensor on a serial port. */
public interface MFSDriver extends DeviceDriver {

	MFSData getData(long deviceId);

	int getPriority(long deviceId);

	int setStatus(long deviceId, int status);

	int getState(long deviceId);

	int getStatus(long deviceId);

	DeviceSettings getConfiguration(long deviceId);

	boolean setConfiguration(long deviceId, DeviceSettings settings);

	int isReady(long deviceId);
}
