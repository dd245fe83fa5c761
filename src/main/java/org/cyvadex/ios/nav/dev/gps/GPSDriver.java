package org.cyvadex.ios.nav.dev.gps;

import org.cyvadex.ios.common.dev.DeviceDriver;

/** The driver of GPS receivers, loaded by DeviceLoader under its platform name (GPSDriverImplAndroid, ...). */
public interface GPSDriver extends DeviceDriver {
}
