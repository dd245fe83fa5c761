package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.startup.Component;

/**
 * A device of the library (WLAN scanner, sensor, radio): created by {@link DeviceRegistry} under a name and an
 * index, initialized and shut down as a {@link Component}.
 */
public interface Device extends Component {

	/** @return the name the device is registered under */
	String getName();
}
