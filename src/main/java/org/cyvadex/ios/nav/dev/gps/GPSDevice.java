package org.cyvadex.ios.nav.dev.gps;

import org.cyvadex.ios.common.dev.Device;
import org.cyvadex.ios.nav.data.Data;

/** A GPS receiver: its latest fix. */
public interface GPSDevice extends Device {
	/** The latest fix (a GPSData). */
	Data getData();
}
