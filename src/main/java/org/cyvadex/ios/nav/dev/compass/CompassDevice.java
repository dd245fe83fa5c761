package org.cyvadex.ios.nav.dev.compass;

import org.cyvadex.ios.common.dev.Device;

/** An electronic compass. */
public interface CompassDevice extends Device {
}
