/*
 * Declares a marked navigation entity that opens a device for a given type and integer
 * configuration.
 */
package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.dev.Device;
import org.cyvadex.ios.common.dev.DeviceType;
import org.app.nav.NavEntity;

/**
 * Dostawca urzadzen tworzonych wedlug typu
 */
public interface DeviceProvider extends NavEntity, DeviceMarker {
    Device openDevice(DeviceType type, int config);
}
