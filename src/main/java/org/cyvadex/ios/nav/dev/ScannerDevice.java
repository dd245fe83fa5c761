/*
 * Marker interface for a device type that adds no methods of its own.
 */
package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.dev.Device;

public interface ScannerDevice extends Device {
}
