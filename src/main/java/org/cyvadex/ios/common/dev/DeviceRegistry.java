package org.cyvadex.ios.common.dev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The devices of the library by name and index. {@link #instantiate} makes a device of a device interface: the class
 * named after the interface with the suffix of the {@link Category} (e.g. WiFiDevice + Impl), initializes it and keeps
 * it until its type is removed.
 */
public final class DeviceRegistry {

	public static final Logger log = Logger.getLogger(DeviceRegistry.class);

	/** Devices by name and index. */
	public static final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	public static final Map<Device, DeviceType> types = new HashMap<Device, DeviceType>();

	private DeviceRegistry() {
	}

	/** @return the initialized device, or null when it has no implementation or does not initialize */
	public static synchronized Device instantiate(Class<?> type, String name, int index, DeviceAdapterInfo adapter,
			DeviceType deviceType, Category category) {
		Device device;
		try {
			final Class<?> impl = Class.forName(type.getName() + category.suffix);
			try {
				device = (Device) impl.getConstructor(String.class, Integer.class, DeviceAdapterInfo.class, Category.class)
						.newInstance(name, index, adapter, category);
			} catch (NoSuchMethodException e) {
				device = (Device) impl.getConstructor(String.class, Integer.class, DeviceAdapterInfo.class)
						.newInstance(name, index, adapter);
			}
		} catch (Exception e) {
			log.error(type.getName() + category.suffix, e);
			return null;
		}
		if (!device.isOk()) {
			log.error(device + " " + device.getStatus());
			return null;
		}
		final Device old = devices.put(name + index, device);
		if (old != null) {
			types.remove(old);
			old.shutdown();
		}
		types.put(device, deviceType);
		return device;
	}

	public static synchronized Device findByKey(String name, int index) {
		return findByName(name + index);
	}

	/** @param key the name and index of the device, e.g. wlan0 */
	public static synchronized Device findByName(String key) {
		return devices.get(key);
	}

	public static synchronized List<Device> getAdapters(DeviceType type) {
		final List<Device> list = new ArrayList<Device>();
		for (final Device device : devices.values()) {
			if (types.get(device) == type) {
				list.add(device);
			}
		}
		return list;
	}

	/** Shuts down and forgets the devices of the type. */
	public static synchronized void removeType(DeviceType type) {
		for (final Device device : getAdapters(type)) {
			devices.values().remove(device);
			types.remove(device);
			device.shutdown();
		}
	}

	public static synchronized void clear() {
		for (final Device device : new ArrayList<Device>(devices.values())) {
			device.shutdown();
		}
		devices.clear();
		types.clear();
	}
}
