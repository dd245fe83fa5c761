package org.cyvadex.ios.nav.dev.acceleration;

import org.cyvadex.ios.common.dev.DeviceDriver;

/** The driver of accelerometers, loaded by DeviceLoader under its platform name. */
public interface AccelerationDriver extends DeviceDriver {
}
