package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.common.dev.Device;

/** A device that tells listeners of its events: they are added and removed through its driver. */
public interface MessageHandler extends Device {

	boolean accepts(DeviceListener listener);

	boolean supports(DeviceListener listener);
}
