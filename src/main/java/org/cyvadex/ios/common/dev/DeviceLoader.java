package org.cyvadex.ios.common.dev;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Loads the driver of a driver interface once: the first of its platform implementations (the interface's name with
 * ImplAndroid, ImplLinux or ImplJNI) that exists and initializes.
 */
public final class DeviceLoader {

	public static final Logger log = Logger.getLogger(DeviceLoader.class);

	public static final String[] PLATFORMS = { "ImplAndroid", "ImplLinux", "ImplJNI" };

	public static final Map<Class<?>, DeviceDriver> drivers = new HashMap<Class<?>, DeviceDriver>();

	private DeviceLoader() {
	}

	/** @return the loaded driver, or null when none of the platform's drivers initializes */
	public static synchronized DeviceDriver lookup(Class<?> type) {
		DeviceDriver driver = drivers.get(type);
		for (int i = 0; driver == null && i < PLATFORMS.length; i++) {
			final DeviceDriver candidate;
			try {
				candidate = (DeviceDriver) Class.forName(type.getName() + PLATFORMS[i]).newInstance();
			} catch (ClassNotFoundException e) {
				continue;
			} catch (Exception | LinkageError e) {
				log.warn(type.getName() + PLATFORMS[i], e);
				continue;
			}
			if (candidate.isOk()) {
				driver = candidate;
				drivers.put(type, driver);
			}
		}
		return driver;
	}

	/** @return the adapters the loaded driver finds, or null without a driver */
	public static DeviceAdapterInfo[] getAdapterInfos(Class<?> type) {
		final DeviceDriver driver = lookup(type);
		return driver == null ? null : driver.getAdapterInfos();
	}

	/** Shuts down and forgets the driver. */
	public static synchronized void unload(Class<?> type) {
		final DeviceDriver driver = drivers.remove(type);
		if (driver != null) {
			driver.shutdown();
		}
	}
}
