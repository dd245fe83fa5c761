package org.cyvadex.ios.common.dev;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Base of the devices {@link DeviceRegistry} makes: the name and index it registers them under, the adapter they
 * run on and the handle their driver gives them.
 */
public abstract class AbstractDevice extends AbstractService implements Device {

	public final String name;
	public final int index;
	public final DeviceAdapterInfo adapter;
	/** The adapter's name, written into the data the device gives. */
	public final String label;
	/** The handle the driver opened for this device. */
	public long timestamp = -1;

	public AbstractDevice() {
		this(null, 0, null);
	}

	public AbstractDevice(String name, Integer index, DeviceAdapterInfo adapter) {
		this.name = name;
		this.index = index;
		this.adapter = adapter;
		this.label = adapter == null ? name : adapter.getName();
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getClass().getSimpleName() + " " + name + index;
	}
}
