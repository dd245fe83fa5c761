package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.dev.Device;
import org.cyvadex.ios.nav.data.Data;

/**
 * Urzadzenie dostarczajace pakiety pomiarow i dane
 */
public interface PackProvider extends Device {
    MeasurementPack getPack();

	Data getData();
}
