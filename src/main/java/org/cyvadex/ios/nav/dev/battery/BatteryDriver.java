package org.cyvadex.ios.nav.dev.battery;

import org.cyvadex.ios.common.dev.DeviceDriver;

/** The driver of battery gauges, loaded by DeviceLoader under its platform name. */
public interface BatteryDriver extends DeviceDriver {
}
