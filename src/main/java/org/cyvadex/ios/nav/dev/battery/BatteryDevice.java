package org.cyvadex.ios.nav.dev.battery;

import org.cyvadex.ios.common.dev.Device;

/** The battery of the device. */
public interface BatteryDevice extends Device {
}
