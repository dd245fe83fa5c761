/*
 * Declares a device that handles a byte frame from a given source and reports a boolean result.
 */
package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.dev.Device;

public interface FrameHandler extends Device {
    public boolean handle(Object source, byte[] param);
}
