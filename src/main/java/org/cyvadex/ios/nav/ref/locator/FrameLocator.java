package org.cyvadex.ios.nav.ref.locator;

import java.util.List;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.dev.FrameHandler;

/** The locator component of the registered frame devices (DeviceType.FRAME_SOURCE), made with those devices. */
public class FrameLocator extends AbstractService {

	public final List<FrameHandler> devices;

	public FrameLocator(List<FrameHandler> devices) {
		this.devices = devices;
	}
}
