package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.DeviceListener;

/**
 * A device that is one of several of its kind (its index) and names the listeners it serves; its handle is its
 * device handle.
 */
public abstract class IndexedDevice extends AbstractDevice {

	public IndexedDevice(String name, Integer index, DeviceAdapterInfo adapter) {
		super(name, index, adapter);
	}

	public abstract boolean accepts(DeviceListener listener);

	public abstract boolean supports(DeviceListener listener);

	public abstract long getDeviceHandle();

	public abstract long getDeviceId();

	public long getHandle() {
		return getDeviceHandle();
	}
}
