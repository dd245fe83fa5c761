package org.cyvadex.ios.common.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.DefaultConfigStore;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.nav.dev.gyro.GyroDevice;
import org.cyvadex.ios.nav.dev.gyro.GyroDriver;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.nav.dev.wlan.WiFiDeviceImpl;
import org.cyvadex.ios.nav.dev.wlan.WiFiDeviceImplSim;
import org.cyvadex.ios.nav.dev.wlan.WiFiDriver;
import org.cyvadex.ios.nav.dev.wlan.WiFiDriverImplLinux;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The device framework off Android: the loader takes the first platform driver that initializes (no activity, so
 * the Linux one), the registry makes the driver-backed device of an interface, and a device without a driver is not
 * made. The option keys are hidden (empty) strings: every option reads the one value stored under "".
 */
public class DeviceRegistryTest {

	@Before
	public void clean() {
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", "3");
	}

	@After
	public void unload() {
		DeviceRegistry.clear();
		DeviceLoader.unload(WiFiDriver.class);
		ConfigManager.store.reset();
	}

	@Test
	public void loadsThePlatformDriverAndMakesItsDevices() {
		assertTrue(DeviceLoader.lookup(WiFiDriver.class) instanceof WiFiDriverImplLinux);
		assertSame(DeviceLoader.lookup(WiFiDriver.class), DeviceLoader.drivers.get(WiFiDriver.class));

		Device wlan = DeviceRegistry.instantiate(WiFiDevice.class, "wlan", 0, new DeviceAdapterInfo("wlan0", "linux"),
				DeviceType.WIFI, Category.SCANNED);
		assertTrue(wlan instanceof WiFiDeviceImpl);
		assertSame(wlan, DeviceRegistry.findByName("wlan0"));
		assertEquals(1, DeviceRegistry.getAdapters(DeviceType.WIFI).size());
		// the first device of a kind writes its adapter's handle into the configuration
		assertEquals(String.valueOf(((WiFiDevice) wlan).getHandle()), ConfigManager.store.getProperty(""));

		assertNull(DeviceRegistry.instantiate(GyroDevice.class, "gyro", 0, new DeviceAdapterInfo("gyro0", "serial"),
				DeviceType.GYRO, Category.SCANNED));
		assertNull(DeviceRegistry.findByKey("gyro", 0));
		assertEquals(0, DeviceRegistry.getAdapters(DeviceType.GYRO).size());

		DeviceLoader.unload(WiFiDriver.class);
		// the gyro's serial (JNI) driver loads, though no gyro answers on its port
		DeviceLoader.unload(GyroDriver.class);
		assertTrue(DeviceLoader.drivers.isEmpty());
	}

	@Test
	public void releaseRemovesTheListenersOfTheConfiguration() {
		WiFiDevice wlan = (WiFiDevice) DeviceRegistry.instantiate(WiFiDevice.class, "wlan", 0,
				new DeviceAdapterInfo("wlan0", "linux"), DeviceType.WIFI, Category.SCANNED);
		// the hidden keys are all "": the configuration keeps the last listener it registers
		ValueChecker listener = wlan.getConfiguration().listeners.get("");
		assertTrue(((DefaultConfigStore) ConfigManager.store).validators.get("").contains(listener));
		wlan.getConfiguration().release();
		assertFalse(((DefaultConfigStore) ConfigManager.store).validators.get("").contains(listener));
	}

	@Test
	public void shuttingDownTheSerialNetSimulatorLeavesTheWlanDriverLoaded() {
		DeviceDriver wifi = DeviceLoader.lookup(WiFiDriver.class);
		new WiFiDeviceImplSim("snet", 0, new DeviceAdapterInfo("snet0", "sim"), Category.snet).doShutdown();
		assertSame(wifi, DeviceLoader.drivers.get(WiFiDriver.class));
	}
}
