package org.cyvadex.ios.nav.dev.compass;

import org.cyvadex.ios.common.dev.DeviceDriver;

/** The driver of electronic compasses, loaded by DeviceLoader under its platform name. */
public interface CompassDriver extends DeviceDriver {
}
