package org.cyvadex.ios.nav.dev.acceleration;

import org.cyvadex.ios.common.dev.Device;

/** An accelerometer. */
public interface AccelerationDevice extends Device {
}
