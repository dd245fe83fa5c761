/*
 * Declares a device that reports whether it accepts a given integer.
 */
package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.dev.Device;

public interface ChannelGate extends Device {
    public boolean accepts(int i);
}
