package org.cyvadex.ios.nav.dev.snet;

import org.cyvadex.ios.common.dev.GenericDevice;
import org.cyvadex.ios.nav.dev.NavDevice;
import org.cyvadex.ios.nav.dev.DataDevice;
import org.cyvadex.ios.nav.dev.MeasurementDevice;

public interface SNETDevice extends GenericDevice, DataDevice,
        MeasurementDevice, NavDevice {
}
