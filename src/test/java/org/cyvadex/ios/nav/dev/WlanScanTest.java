package org.cyvadex.ios.nav.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.Category;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceLoader;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.dev.DeviceType;
import org.cyvadex.ios.common.dev.Option;
import org.cyvadex.ios.common.os.android.ActivityHolder;
import org.cyvadex.ios.nav.data.BLEData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;
import org.cyvadex.ios.nav.dev.ble.BLEDriverImplAndroid;
import org.cyvadex.ios.nav.dev.serial.BluetoothConnection;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.nav.dev.wlan.WiFiDriver;
import org.cyvadex.ios.nav.dev.wlan.WiFiDriverImplAndroid;
import org.cyvadex.ios.nav.tool.trailrecorder.MotionFlagMeasurementPack;
import org.cyvadex.ios.nav.tool.trailrecorder.TrailRecorder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * WLAN scans through the Android driver: the device the registry makes on the loaded driver reads the WifiManager's
 * scan results into measurement packs (sorted, duplicates averaged, calibrated, filtered), the RSSI filter smooths
 * them, and the trail recorder writes them to a trail that replays.
 * <p>
 * The option keys and the WLAN service name are hidden (empty) strings: every option reads the one value stored
 * under "", and the driver's service lookup finds nothing, so the test hands the driver the host's WifiManager (what
 * its initialization would do) and sets the device through its own setters. The MAC separator is hidden too, so a
 * BSSID is read as one hexadecimal number: the scan results carry short ones.
 */
@RunWith(RobolectricTestRunner.class)
public class WlanScanTest {

	private WifiManager wifi;
	private final List<File> written = new ArrayList<File>();

	@Before
	public void startDriver() {
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", "3");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHolder.currentActivity = activity;
		wifi = activity.getSystemService(WifiManager.class);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("c0ffee");
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setScanResults(Arrays.asList(scan("lab", "a1", -40, 2412), scan("lab", "a3", -70, 2437),
				scan("hall", "a2", -60, 5180), scan("lab", "a1", -50, 2412)));

		WiFiDriverImplAndroid driver = new WiFiDriverImplAndroid();
		driver.context = activity;
		driver.wifiManager = wifi;
		DeviceLoader.drivers.put(WiFiDriver.class, driver);
	}

	@After
	public void stop() {
		DeviceRegistry.clear();
		DeviceLoader.drivers.clear();
		ConfigManager.store.reset();
		ActivityHolder.currentActivity = null;
		for (File file : written) {
			delete(file);
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	private static ScanResult scan(String ssid, String bssid, int level, int frequency) {
		return ShadowScanResult.newInstance(ssid, bssid, "", level, frequency);
	}

	/** The WLAN device on the Android driver, set to keep every station and report raw levels. */
	private WiFiDevice device() {
		WiFiDevice device = (WiFiDevice) DeviceRegistry.instantiate(WiFiDevice.class, "", 0,
				new DeviceAdapterInfo("wlan0", "android"), DeviceType.WIFI, Category.SCANNED);
		assertNotNull(device);
		device.setCachedIds(null);
		device.setNames(null);
		device.setRetryCount(1);
		device.setWeights(null);
		return device;
	}

	@Test
	public void scansThroughTheAndroidDriverIntoFilteredPacks() {
		WiFiDevice device = device();
		assertSame(device, DeviceRegistry.findByKey("", 0));
		assertEquals(0xc0ffeeL, device.getHandle());
		// the first device writes its adapter's MAC into the configuration
		assertEquals(String.valueOf(0xc0ffeeL), ConfigManager.store.getProperty(""));

		MeasurementPack pack = device.getPack();
		assertArrayEquals(new long[] { 0xa1, 0xa2, 0xa3 }, pack.MAC);
		assertArrayEquals(new float[] { -45, -60, -70 }, pack.RSSI, 0);
		assertArrayEquals(new int[] { 2412, 5180, 2437 }, pack.getFrequencies());
		assertEquals(-45f, ((WLANData) device.getData()).getRssi()[0], 0);

		// the calibration table maps each negated level to a signal value; the minimum signal cuts the rest
		float[] table = new float[101];
		for (int i = 0; i < table.length; i++) {
			table[i] = -i / 2f;
		}
		device.setWeights(table);
		assertArrayEquals(new float[] { -22.5f, -30, -35 }, device.getPack().RSSI, 0);
		device.setScanning(true);
		assertArrayEquals(new float[] { -45, -60, -70 }, device.getPack().RSSI, 0);

		device.setNames(new String[] { "lab" });
		assertArrayEquals(new long[] { 0xa1, 0xa3 }, device.getPack().MAC);
		device.setNames(null);
		device.setCachedIds(new long[] { 0xa2 });
		assertArrayEquals(new long[] { 0xa2 }, device.getPack().MAC);
		device.setCachedIds(null);
		// fewer stations than the device must see: no pack, a new scan
		device.setRetryCount(5);
		assertNull(device.getPack());

		DeviceRegistry.removeType(DeviceType.WIFI);
		assertNull(DeviceRegistry.findByKey("", 0));
		assertFalse(device.isEnabled());
	}

	@Test
	public void rssiFilterAveragesAndForgetsStations() {
		WiFiDevice device = device();
		RssiFilter filter = new RssiFilter();
		assertTrue(filter.isOk());
		RssiFilter.setAlpha(filter, 1f);
		RssiFilter.setThreshold(filter, (short) -100);
		RssiFilter.setTimeoutMillis(filter, 5000);

		MeasurementPack first = device.getPack();
		first.timestamp = 1000;
		filter.setPack(first);
		assertArrayEquals(new float[] { -45, -60, -70 }, filter.getPack().RSSI, 0);

		shadowOf(wifi).setScanResults(Arrays.asList(scan("lab", "a1", -55, 2412), scan("lab", "a3", -50, 2437),
				scan("hall", "a2", -40, 5180)));
		MeasurementPack second = device.getPack();
		second.timestamp = 2000;
		filter.setPack(second);
		MeasurementPack smoothed = filter.getPack();
		assertArrayEquals(new long[] { 0xa1, 0xa2, 0xa3 }, smoothed.MAC);
		assertArrayEquals(new float[] { -50, -50, -60 }, smoothed.RSSI, 0);

		// a station not heard for longer than the timeout is dropped
		shadowOf(wifi).setScanResults(Arrays.asList(scan("lab", "a1", -50, 2412), scan("lab", "a3", -60, 2437)));
		MeasurementPack third = device.getPack();
		third.timestamp = 8000;
		filter.setPack(third);
		assertArrayEquals(new long[] { 0xa1, 0xa3 }, filter.getPack().MAC);

		// nothing above the threshold: the filter holds its pack back
		RssiFilter.setThreshold(filter, (short) -10);
		filter.setPack(third);
		assertNull(filter.getPack());
	}

	@Test
	public void recordsATrailAndReplaysIt() throws Exception {
		WiFiDevice device = device();
		TrailRecorder recorder = new TrailRecorder();
		assertTrue(recorder.isOk());
		// the recorder's folder and file names come from the one option value (the device's MAC, a number)
		String folder = ConfigManager.store.getProperty("");
		written.add(new File(recorder.path));
		written.add(new File(folder));
		// the recorder logs each pack it writes: keep the log to warnings while it runs
		int level = Logger.level;
		Logger.level = 3;
		try {
			assertTrue(recorder.start());
			Thread.sleep(300); // long enough for several packs on a loaded machine
			recorder.stop();
			recorder.thread.join(5000);
		} finally {
			Logger.level = level;
		}
		recorder.shutdown();

		List<MotionFlagMeasurementPack> trail = new ArrayList<MotionFlagMeasurementPack>();
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(recorder.path)))) {
			assertEquals(device.getHandle(), in.readLong());
			while (true) {
				trail.add((MotionFlagMeasurementPack) in.readObject());
			}
		} catch (EOFException end) {
			// the whole trail is read
		}
		assertTrue(trail.size() > 1);
		for (MotionFlagMeasurementPack pack : trail) {
			assertArrayEquals(new long[] { 0xa1, 0xa2, 0xa3 }, pack.MAC);
			assertArrayEquals(new float[] { -45, -60, -70 }, pack.RSSI, 0);
			assertFalse(pack.isInMotion);
		}

		// replay: the recorded packs handed to the replay device come back stamped now, through its signal table
		TrailReplayDevice replay = new TrailReplayDevice("");
		assertTrue(replay.isOk());
		final List<MotionFlagMeasurementPack> source = new ArrayList<MotionFlagMeasurementPack>(trail);
		replay.source = () -> new ExtendedMeasurementPack(source.remove(0));
		float[] table = new float[101];
		for (int i = 0; i < table.length; i++) {
			table[i] = 100 - i;
		}
		replay.setRssiTable(table);
		long before = System.currentTimeMillis();
		MeasurementPack replayed = replay.nextPack();
		assertTrue(replayed.timestamp >= before);
		assertArrayEquals(new long[] { 0xa1, 0xa2, 0xa3 }, replayed.MAC);
		assertArrayEquals(new float[] { 55, 40, 30 }, replayed.RSSI, 0);
		assertArrayEquals(new float[] { 55, 40, 30 }, ((ExtendedMeasurementPack) replayed).getWLANData().getRssi(), 0);
		replay.shutdown();
	}

	@Test
	public void replayWithTheMacMaskClearsTheLowNibbleOfEachStation() {
		TrailReplayDevice replay = new TrailReplayDevice("");
		replay.macMaskEnabled = true;
		replay.setRssiTable(new float[] { 0, -1, -2 });
		MotionFlagMeasurementPack recorded = new MotionFlagMeasurementPack();
		recorded.MAC = new long[] { 0xa1, 0xb2 };
		recorded.RSSI = new float[] { -1, -2 };
		replay.source = () -> new ExtendedMeasurementPack(recorded);
		assertArrayEquals(new long[] { 0xa0, 0xb0 }, replay.nextPack().MAC);
	}

	@Test
	public void bleReportsTheNewestSignalOfEachBeacon() {
		BLEDriverImplAndroid driver = new BLEDriverImplAndroid();
		// the Bluetooth service name is hidden (empty): the driver counts as started, as its initialization would
		driver.initialized = true;
		long now = System.currentTimeMillis();
		driver.measurements.add(bleEntry(driver, 0xb2, -70, now - 300));
		driver.measurements.add(bleEntry(driver, 0xb1, -80, now - 200));
		driver.measurements.add(bleEntry(driver, 0xb1, -60, now - 100));
		BLEData data = driver.getData(0);
		assertArrayEquals(new long[] { 0xb1, 0xb2 }, data.getMac());
		assertArrayEquals(new float[] { -60, -70 }, data.getRssi(), 0);
	}

	private static BLEDriverImplAndroid.MeasurementEntry bleEntry(BLEDriverImplAndroid driver, long address,
			float rssi, long timestamp) {
		BLEDriverImplAndroid.MeasurementEntry entry = new BLEDriverImplAndroid.MeasurementEntry(driver);
		entry.address = address;
		entry.rssi = rssi;
		entry.timestamp = timestamp;
		return entry;
	}

	@Test
	public void bluetoothClientOpenFailsWhileTheDeviceIsUnreachable() throws Exception {
		String address = "00:11:22:33:44:55";
		UUID uuid = UUID.randomUUID();
		// the device does not answer: the socket the host hands out is closed, so connecting to it fails
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(uuid).close();
		BluetoothConnection connection = new BluetoothConnection(address, uuid, Option.client);
		assertFalse(connection.open());
		assertNull(connection.socket);
	}
}
