package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.common.startup.Component;

/**
 * The driver of one kind of device, loaded once by {@link DeviceLoader}: it opens a handle per device and answers
 * every later call for that handle.
 */
public interface DeviceDriver extends Component {

	/** @return the adapters of this kind the driver finds, or null */
	DeviceAdapterInfo[] getAdapterInfos();

	/** @return the handle of the opened device, or -1 */
	long open(String name, DeviceConfiguration configuration);

	void close(long handle);

	/** Adds a listener of the device behind the handle. */
	boolean attach(long handle, DeviceListener listener);

	/** Removes a listener of the device behind the handle. */
	boolean detach(long handle, DeviceListener listener);
}
