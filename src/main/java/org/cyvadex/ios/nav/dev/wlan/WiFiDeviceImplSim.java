/*
 * Produces scan measurements (MAC addresses with signal strengths) from one of several sources,
 * chosen by the Category given at construction: a gzip-compressed object stream of recorded packs,
 * a registered position lookup service, the trail replay service, or an SNET or BLE device this
 * class creates. doInitialize must run first, because it opens the stream or finds the source and
 * sets deviceId, and getPack, getData and readNextPack rely on that state. Recorded packs pass
 * through readNextPack, which normalises them, calibrates them with the configured weights,
 * filters them by the configured id filter and passes them to registered position listeners.
 * Settings are delegated to a WiFiDeviceConfiguration, which setConfiguration can replace.
 */
package org.cyvadex.ios.nav.dev.wlan;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.common.dev.Category;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.DeviceLoader;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.dev.DeviceType;
import org.cyvadex.ios.common.dev.IndexedDevice;
import org.cyvadex.ios.common.dev.WiFiDeviceConfiguration;
import org.cyvadex.ios.common.startup.AbstractService;
import org.app.nav.PositionListener;
import org.app.nav.PositionLookup;
import org.cyvadex.ios.nav.data.BLEData;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.SNETData;
import org.cyvadex.ios.nav.data.SiteLocalData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.TrailReplayDevice;
import org.cyvadex.ios.nav.dev.ble.BLEDevice;
import org.cyvadex.ios.nav.dev.ble.BLEDriver;
import org.cyvadex.ios.nav.dev.snet.SNETDevice;
import org.cyvadex.ios.nav.dev.snet.SNETDriver;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionMarker;
import org.cyvadex.ios.nav.ref.FingerprintStore;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.cyvadex.ios.nav.tool.trailrecorder.MotionFlagMeasurementPack;

public class WiFiDeviceImplSim extends IndexedDevice implements WiFiDevice, PositionMarker {

	/**
	 * Filled once by the static initializer with 29 entries; the indices serve as log and status
	 * messages, configuration keys and file path pieces throughout the class.
	 */
	public static final String[] strings;

	public static final Logger log = Logger.getLogger(WiFiDeviceImplSim.class);
	/**
	 * Found in doInitialize, in positionLookup mode only; createMeasurementPack reads measurements
	 * from it by deviceId.
	 */
	public PositionLookup wlanSource;

	/**
	 * Fixed at construction; every mode-dependent method branches on it, and modes with no
	 * matching branch get defaults.
	 */
	public final Category mode;

	public WiFiDeviceConfiguration configuration;

	/**
	 * Path most recently opened in replayFile mode; openInput reopens it to rewind the replay.
	 */
	public String filePath;
	/**
	 * Closed and replaced by openInput, and closed by doShutdown, so it must already be open
	 * before openInput is called.
	 */
	public InputStream input;
	/**
	 * Wraps input; each stream starts with one long header, followed by serialized packs read by
	 * readNextPack.
	 */
	public ObjectInputStream objectInput;
	/**
	 * Comes from the stream header in replay mode, from the device name in other file and lookup
	 * modes, or from the adapter name parsed as hexadecimal for SNET and BLE.
	 */
	public long deviceId;
	public boolean replayMode;
	/**
	 * Defaults to true, so replayed packs are stamped with the current time instead of their
	 * recorded time.
	 */
	public boolean overrideTimestamp;
	/**
	 * Kept in sync with a configuration key registered in doInitialize; getPack rewinds an
	 * exhausted replay only while this is true.
	 */
	public boolean enabled;
	/**
	 * Guarded by this object's monitor: add, remove and notification all synchronize on it.
	 */
	public final List<PositionListener> listeners;
	public SNETDevice snetDevice;
	public BLEDevice bleDevice;
	
	// Decodes the XOR-encoded string table.
	static {
		// Each pass XORs the characters of encoded with one of five fixed keys chosen by position
		// modulo 5, interns the result and stores it in the slot given by state. State starts at
		// -1, so the default branch puts the first result in slot 0, and the loop ends once slot
		// 28 is written.
		String[] table = new String[29];
		String empty = "";
		String encoded = empty;
		int state = -1;
		boolean more = true;
		while (more) {
			char[] chars = encoded.toCharArray();
			for (int pos = 0; chars.length > pos; pos++) {
				char ch = chars[pos];
				int key;
				switch (pos % 5) {
				default:
					key = 26;
					break;

				case 0:
					key = 31;
					break;

				case 1:
					key = 106;
					break;

				case 2:
					key = 24;
					break;

				case 3:
					key = 125;
					break;
				}
				chars[pos] = (char) ((char) key ^ ch);
			}

			String decoded = new String(chars).intern();
			switch (state) {
			default:
				state = 0;
				encoded = empty;
				table[0] = decoded;
				break;

			case 0:
				state = 1;
				encoded = empty;
				table[1] = decoded;
				break;

			case 1:
				state = 2;
				encoded = empty;
				table[2] = decoded;
				break;

			case 2:
				state = 3;
				encoded = empty;
				table[3] = decoded;
				break;

			case 3:
				state = 4;
				encoded = empty;
				table[4] = decoded;
				break;

			case 4:
				state = 5;
				encoded = empty;
				table[5] = decoded;
				break;

			case 5:
				state = 6;
				encoded = empty;
				table[6] = decoded;
				break;

			case 6:
				state = 7;
				encoded = empty;
				table[7] = decoded;
				break;

			case 7:
				state = 8;
				encoded = empty;
				table[8] = decoded;
				break;

			case 8:
				state = 9;
				encoded = empty;
				table[9] = decoded;
				break;

			case 9:
				state = 10;
				encoded = empty;
				table[10] = decoded;
				break;

			case 10:
				state = 11;
				encoded = empty;
				table[11] = decoded;
				break;

			case 11:
				encoded = empty;
				state = 12;
				table[12] = decoded;
				break;

			case 12:
				state = 13;
				encoded = empty;
				table[13] = decoded;
				break;

			case 13:
				state = 14;
				encoded = empty;
				table[14] = decoded;
				break;

			case 14:
				state = 15;
				encoded = empty;
				table[15] = decoded;
				break;

			case 15:
				state = 16;
				encoded = empty;
				table[16] = decoded;
				break;

			case 16:
				state = 17;
				encoded = empty;
				table[17] = decoded;
				break;

			case 17:
				state = 18;
				encoded = empty;
				table[18] = decoded;
				break;

			case 18:
				state = 19;
				encoded = empty;
				table[19] = decoded;
				break;

			case 19:
				state = 20;
				encoded = empty;
				table[20] = decoded;
				break;

			case 20:
				state = 21;
				encoded = empty;
				table[21] = decoded;
				break;

			case 21:
				state = 22;
				encoded = empty;
				table[22] = decoded;
				break;

			case 22:
				state = 23;
				encoded = empty;
				table[23] = decoded;
				break;

			case 23:
				state = 24;
				encoded = empty;
				table[24] = decoded;
				break;

			case 24:
				state = 25;
				encoded = empty;
				table[25] = decoded;
				break;

			case 25:
				state = 26;
				table[26] = decoded;
				encoded = empty;
				break;

			case 26:
				state = 27;
				table[27] = decoded;
				encoded = empty;
				break;

			case 27:
				table[28] = decoded;
				more = false;
				break;
			}
		}

		strings = table;
	}

	/**
	 * Begins with a default configuration, timestamp override on and the device enabled; streams
	 * and sources are set up later by doInitialize.
	 */
	public WiFiDeviceImplSim(String name, Integer index, final DeviceAdapterInfo adapter, final Category mode) {
		super(name, index, adapter);
		this.mode = mode;

		this.configuration = new WiFiDeviceConfiguration();
		this.overrideTimestamp = true;
		this.enabled = true;
		this.listeners = new ArrayList<PositionListener>();
	}

	/**
	 * Wraps the stream as buffered, then gunzipped, then object input, and accepts only an
	 * allow-list of classes during deserialization.
	 */
	private static ObjectInputStream openPackStream(final InputStream in) throws IOException {
		return new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(in))) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				final Class<?> c = super.resolveClass(desc);
				Class<?> t = c;
				// Arrays are checked by their innermost component type, so String[][] is checked
				// as java.lang.String.
				while (t.isArray()) {
					t = t.getComponentType();
				}
				final String n = t.getName();
				// "java.lang." and "java.util." are ten characters long, so a dot at index 10 or
				// later marks a subpackage: java.util.HashMap passes and java.util.zip.ZipFile is
				// rejected.
				if (t.isPrimitive()
						|| (n.startsWith("java.lang.") && n.indexOf('.', 10) < 0)
						|| (n.startsWith("java.util.") && n.indexOf('.', 10) < 0)
						|| n.startsWith("org.cyvadex.ios.")) {
					return c;
				}
				throw new InvalidClassException(desc.getName(), "class not permitted in measurement stream");
			}

			@Override
			protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException, ClassNotFoundException {
				// Proxy classes are rejected whatever interfaces they list.
				throw new InvalidClassException("proxy", "class not permitted in measurement stream");
			}
		};
	}

	/**
	 * Returns null when the lookup has no data for deviceId; otherwise copies MAC, RSSI and
	 * timestamp into an ExtendedMeasurementPack.
	 */
	private MeasurementPack createMeasurementPack() {
		final WLANData data = wlanSource.lookupWlan(this.deviceId);
		ExtendedMeasurementPack p = null;

		if (data != null) {
			p = new ExtendedMeasurementPack();
			p.MAC = data.getMac();
			p.RSSI = data.getRssi();
			p.timestamp = data.getTimeStamp();
			// Only a Position3D stored under this key becomes site-local data, with the site's
			// name as siteId; any other value leaves the pack without a location.
			final Serializable o = data.getValue(strings[25]);
			if ((o != null) && (o instanceof Position3D)) {
				final Position3D loc = (Position3D)o;
				final SiteLocalData siteData = new SiteLocalData();
				siteData.setX(loc.getX());
				siteData.setY(loc.getY());
				siteData.setZ(loc.getZ());
				siteData.siteId = loc.getSite().getName();
				p.setLocalData(siteData);
			}
		}

		return p;
	}

	/**
	 * Acts only on ExtendedMeasurementPacks that carry site-local data, turning them into a
	 * Position3D at the root location's site for every listener.
	 */
	private void notifyListeners(final MeasurementPack pack) {
		if (pack instanceof ExtendedMeasurementPack) {
			final SiteLocalData siteData = ((ExtendedMeasurementPack)pack).getLocalData();
			if (siteData != null) {
				final Position3D loc = new Position3D((float)siteData.getX(), (float)siteData.getY(), (float)siteData.getZ(), ModelGlobals.rootLocation.getSite());
				for (final PositionListener listener : listeners) {
					try {
						// Each listener's exception is logged, so the remaining listeners are
						// still notified.
						listener.updatePosition(HandlePool.getHandle(this.deviceId), loc);
					} catch (Exception doh) {
						log.warn(doh.toString());
					}
				}
			}
		}
	}

	/**
	 * Applies only while scanning is off and weights are set; each RSSI is negated, truncated to
	 * an int and used as an index into the weights. For example, -67.4 becomes 67, is clamped to
	 * 49 when there are 50 weights, and is replaced by weights[49]. Values that give 0 or less,
	 * such as -0.5 or any positive RSSI, are left unchanged.
	 */
	private void applyCalibration(final MeasurementPack pack) {
		if (!configuration.isScanning()) {
			final float[] weights = configuration.getWeights();
			if ((pack != null) && (weights != null)) {
				for (int i = 0; i < pack.RSSI.length; i++) {
					int value = (int) (-1.0f * pack.RSSI[i]);
					if (value > (weights.length - 1)) {
						value = weights.length - 1;
					}
					if (value > 0) {
						pack.RSSI[i] = weights[value];
					}
				}
			}
		}
	}

	/**
	 * Reads every remaining pack from the open stream and writes each as a reference point to the
	 * configured fingerprint store, leaving the stream at its end.
	 */
	private void exportReferencePoints() {
		final String trailFile = ConfigManager.store.getWithDefault(strings[1], "");
		// Takes the text between the first '/' and the first '.', so "trails/walk1.gz" gives
		// "walk1"; the value must contain a '.'.
		final String trailName = trailFile.substring(trailFile.indexOf('/') + 1, trailFile.indexOf('.'));
		ConfigManager.store.putProperty(strings[2], strings[0] + trailName + strings[3]);
		final FingerprintStore store = FingerprintStore.getConfigured();

		int i = 0;
		final LinkedList<ReferencePoint> points = new LinkedList<ReferencePoint>();
		// Ends when readNextPack returns null, at the end of the stream or on a read error.
		while (true) {
			final MotionFlagMeasurementPack pack = readNextPack();
			if (pack == null)
				break;
			final ReferencePoint point = new ReferencePoint(Site.getCurrent());
			point.MAC = pack.MAC;
			// PGS gets one zero byte per MAC so its length matches the MAC array.
			point.PGS = new byte[point.MAC.length];
			point.RSSI = pack.RSSI;
			point.Id = i++;
			// The motion flag is stored in the coordinates: 1,1,1 while in motion, and the origin
			// otherwise.
			if (pack.isInMotion) {
				point.x = 1.0f;
				point.y = 1.0f;
				point.z = 1.0f;
			} else {
				point.x = 0f;
				point.y = 0f;
				point.z = 0f;
			}
			points.add(point);
		}
		store.writeFloorPoints(points);
	}

	@Override
	public final int getRetryCount() {
		return configuration.getRetryCount();
	}

	@Override
	public final Data getData() {
		final WLANData data = new WLANData();

		if ((mode == Category.replayFile) || (mode == Category.positionLookup)) {
			final MeasurementPack pack = getPack();
			data.setMac(pack.MAC);
			data.setRssi(pack.RSSI);
		}

		if (mode == Category.snet) {
			final SNETData dat = (SNETData)this.snetDevice.getData();
			if (dat == null) {
				return null;
			}
			data.setMac(dat.getMac());
			data.setRssi(dat.getRssi());
			data.setTimeStamp(dat.getTimeStamp());
		}

		if (mode == Category.ble) {
			final BLEData dat = (BLEData)this.bleDevice.getData();
			if (dat == null) {
				return null;
			}
			data.setMac(dat.getMac());
			data.setRssi(dat.getRssi());
			data.setTimeStamp(dat.getTimeStamp());
		}
		
		return data;
	}

	@Override
	public final Position3D getPosition(final long timestamp) {
		return null;
	}

	@Override
	public final void setRetryCount(final int count) {
		configuration.setRetryCount(count);
	}

	@Override
	public final void setSsid(final String ssid) {
		configuration.setSsid(ssid);
	}

	@Override
	public final void setScanning(final boolean doScanning) {
		configuration.setScanning(doScanning);
	}

	@Override
	public final void setWeights(final float[] weights) {
		configuration.setWeights(weights);
	}

	@Override
	public final void setCachedIds(final long[] ids) {
		configuration.setCachedIds(ids);
	}

	@Override
	public final void setNames(final String[] names) {
		configuration.setNames(names);
	}

	@Override
	public final boolean accepts(final int kind) {
		return false;
	}

	@Override
	public final boolean handle(final Object packet, final byte[] raw) {
		return false;
	}

	/**
	 * Accepts only a WiFiDeviceConfiguration; any other type leaves the current configuration in
	 * place and returns false.
	 */
	public final boolean setConfiguration(final DeviceConfiguration configuration) {
		if (configuration instanceof WiFiDeviceConfiguration) {
			this.configuration = (WiFiDeviceConfiguration) configuration;
			return true;
		}
		return false;
	}

	@Override
	public final boolean accepts(final DeviceListener marker) {
		return false;
	}

	/**
	 * The list allows duplicates, so a listener added twice is notified twice, and removeListener
	 * drops one occurrence at a time.
	 */
	public final synchronized boolean addListener(final PositionListener listener) {
		return listeners.add(listener);
	}

	public final synchronized byte[] toBytes(final Object event) {
		return null;
	}

	@Override
	public final long getDeviceHandle() {
		return 0;
	}

	@Override
	public final synchronized MeasurementPack getPack() {
		MeasurementPack pack;

		pack = new MeasurementPack();

		if (mode == Category.replayFile) {
			pack = readNextPack();
			// At the end of the stream, an enabled device reopens the file and reads from the
			// start, so the replay loops; when it is disabled, null is returned.
			if ((pack == null) && (tryShutdown())) {
				if (!openInput()) {
					this.status = strings[9];
					log.error(this.status);
				}
				pack = readNextPack();
			}
		}

		if (mode == Category.snet) {
			final WLANData data = (WLANData)getData();
			if (data == null) {
				// SNET with no data yields an empty pack, while BLE below yields null.
				return new MeasurementPack();
			}
			pack.MAC = data.getMac();
			pack.RSSI = data.getRssi();
			pack.timestamp = data.getTimeStamp();
		}

		if (mode == Category.positionLookup) {
			pack = createMeasurementPack();
		}

		if (mode == Category.trailReplay) {
			pack = TrailReplayDevice.getInstance().nextPack();
		}
		
		if (mode == Category.ble) {
			final BLEData dat = (BLEData)this.bleDevice.getData();
			if (dat == null) {
				return null;
			}
			pack.MAC = dat.getMac();
			pack.RSSI = dat.getRssi();
			pack.timestamp = dat.getTimeStamp();
		}
		
		return pack;
	}

	@Override
	public final void setPollInterval(final int interval) {
		configuration.setPollInterval(interval);
	}

	public final void setOverrideTimestamp(boolean doOverwrite) {
		overrideTimestamp = doOverwrite;
	}

	@Override
	public final void setQueuedIds(final long[] ids) {
		configuration.setQueuedIds(ids);
	}

	public final boolean isConnected() {
		return true;
	}

	@Override
	public final boolean supports(final DeviceListener marker) {
		return false;
	}

	public final synchronized boolean removeListener(final PositionListener listener) {
		return listeners.remove(listener);
	}

	@Override
	public final float getMinSignal() {
		return configuration.getMinSignal();
	}

	/**
	 * Keeps, in their original order, the entries whose MAC is a key of the configured id filter,
	 * changing the given pack in place. For example, MACs [5,7,9] with filter keys {7,9} become
	 * [7,9] along with their RSSIs.
	 */
	public final MeasurementPack filterKnownMacs(final MeasurementPack pack) {
		if (pack.MAC.length == 0) {
			return pack;
		}
		if (configuration.getIdFilter() == null) {
			return pack;
		}

		final boolean [] matches = new boolean[pack.MAC.length];
		int matchCount = 0;
		for (int i = 0; i < pack.MAC.length; i++) {
			if (configuration.getIdFilter().containsKey(pack.MAC[i])) {
				matches[i] = true;
				matchCount++;
			}
			else {
				matches[i] = false;
			}
		}

		if (matchCount == 0) {
			// Returns null when nothing matches, so the caller receives no pack at all.
			return null;
		}
		final long[] rawMac = new long[matchCount];
		final float[] rawRssi = new float[matchCount];
		int newIndex = 0;
		for (int i = 0; i < pack.MAC.length; i++) {
			if (matches[i]) {
				rawMac[newIndex] = pack.MAC[i];
				rawRssi[newIndex] = pack.RSSI[i];
				newIndex++;
			}
		}
		pack.MAC = rawMac;
		pack.RSSI = rawRssi;

		// Padding is decided on the length before filtering.
		if (matches.length < configuration.getRetryCount()) {
			pack.padTo(0);
		}

		return pack;
	}

	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Rewinds a replayFile source by closing and reopening filePath, reading the header the same
	 * way doInitialize does; other modes return true without doing anything.
	 */
	public final boolean openInput() {
		if (mode == Category.replayFile) {
			try {
				input.close();
			} catch (IOException io) {
				this.status = strings[8] + this.filePath + strings[7];
				log.error(this.status, io);
			}

			try {
				input = new FileInputStream(filePath);
				objectInput = openPackStream(input);

				// In replay mode the header gives deviceId; otherwise it is skipped and the name
				// must parse as a decimal long.
				if (replayMode) {
					deviceId = objectInput.readLong();
				} else {
					objectInput.readLong();
					deviceId = Long.parseLong(getName());
				}
			} catch (FileNotFoundException fnf) {
				this.status = strings[5] + filePath + strings[7];
				log.error(this.status, fnf);
				return false;
			} catch (IOException io) {
				this.status = strings[4] + filePath + strings[7];
				log.error(this.status, io);
				return false;
			}

			// When the export flag is set, the whole stream is consumed into the fingerprint store
			// right after it is opened.
			if (Boolean.parseBoolean(ConfigManager.store.getWithDefault(strings[6], Keys.FALSE_TEXT))) {
				exportReferencePoints();
			}
		}
		return true;
	}

	@Override
	public final float getScale() {
		return configuration.getScale();
	}

	public final DeviceConfiguration getDeviceConfiguration() {
		return configuration;
	}

	@Override
	public final boolean doInitialize() {
		configuration.attachDevice(this);

		// The checker runs for values set under this key and updates enabled from them.
		ConfigManager.store.putChecked(strings[20], Keys.TRUE_TEXT, new ValueChecker() {
			@Override
			public boolean check(String key, String value) {
				setEnabled(Boolean.parseBoolean(value));
				return true;
			}
		});

		if (mode == Category.replayFile) {
			try {
				replayMode = Boolean.parseBoolean(ConfigManager.store.getOrDefault(strings[19], Keys.REPLAY_DEFAULT));
				if (replayMode) {
					// Replay mode builds the path from a base directory property and a
					// configurable file name.
					this.filePath = ConfigManager.store.getProperty(strings[12]) + ConfigManager.store.getOrDefault(strings[13], strings[18]);
					input = new FileInputStream(this.filePath);
					objectInput = openPackStream(input);
					deviceId = objectInput.readLong();
				} else {
					// Otherwise the path is the base directory, two fixed segments and this
					// device's name with a suffix, so each device reads its own file.
					this.filePath = ConfigManager.store.getProperty(strings[12]) + strings[22] + File.separator + strings[24] + File.separator + getName() + strings[10];
					input = new FileInputStream(this.filePath);
					objectInput = openPackStream(input);
					objectInput.readLong();
					deviceId = Long.parseLong(getName());
				}
			} catch (FileNotFoundException fnf) {
				this.status = strings[5] + filePath + strings[7];
				log.error(this.status, fnf);
				return false;
			} catch (IOException io) {
				status = strings[4] + filePath + strings[7];
				log.error(status, io);
				return false;
			}

			if (Boolean.parseBoolean(ConfigManager.store.getWithDefault(strings[6], Keys.FALSE_TEXT))) {
				exportReferencePoints();
			}
		}
		
		if (mode == Category.snet) {
			final DeviceAdapterInfo [] snets = DeviceLoader.getAdapterInfos(SNETDriver.class);
			// Uses the first adapter the loader reports; the device id is parsed as hexadecimal
			// from that adapter's name.
			this.snetDevice = (SNETDevice) DeviceRegistry.instantiate(SNETDevice.class, strings[14], 0, snets[0], DeviceType.snet, Category.hardware);
			deviceId = Long.parseLong(snets[0].getName().replace("", ""), 16);
		}

		if (mode == Category.ble) {
			final DeviceAdapterInfo [] ble = DeviceLoader.getAdapterInfos(BLEDriver.class);
			this.bleDevice = (BLEDevice) DeviceRegistry.instantiate(BLEDevice.class, strings[16], 0, ble[0], DeviceType.ble, Category.hardware);
			deviceId = Long.parseLong(ble[0].getName().replace("", ""), 16);
			// The id is parsed before this check, so it is set even when instantiation fails.
			if (this.bleDevice == null) {
				log.error(strings[23]);
				return false;
			}
		} else if (mode == Category.positionLookup) {
			// Measurements come from the registered position lookup service.
			wlanSource = (PositionLookup) RegistryHub.find(PositionLookup.class);
			if (wlanSource == null) {
				log.error(strings[15]);
				return false;
			}

			try {
				deviceId = Long.parseLong(getName());
			} catch (NumberFormatException nfe) {
				log.error(strings[11]);
				return false;
			}
		} else if (mode == Category.trailReplay) {
			final AbstractService service = TrailReplayDevice.getInstance();
			if ((service == null) || (!service.isOk())) {
				log.error(strings[21]);
				return false;
			}
		}

		// Only the device with index 0 publishes its id as a runtime configuration value.
		if (this.index == 0) {
			ConfigManager.store.putTyped(strings[17], String.valueOf(getDeviceId()), KeyType.runtime);
		}

		return true;
	}

	@Override
	public final void doShutdown() {
		if (mode == Category.replayFile) {
			try {
				this.input.close();
			} catch (IOException io) {
				this.status = strings[8] + this.filePath + strings[7];
				log.error(this.status, io);
			}
		}

		if (mode == Category.snet) {
			DeviceRegistry.removeType(DeviceType.snet);
			DeviceLoader.unload(SNETDriver.class);
		}
		
		if (mode == Category.trailReplay) {
			final AbstractService service = TrailReplayDevice.getInstance();
			if (service != null) {
				service.shutdown();
			}
		}

		if (mode == Category.ble) {
			DeviceRegistry.removeType(DeviceType.ble);
			DeviceLoader.unload(BLEDriver.class);
		}

		configuration.release();

		super.doShutdown();
	}

	@Override
	public final long getDeviceId() {
		return deviceId;
	}

	@Override
	public final long getTimestamp() {
		return timestamp;
	}

	/**
	 * Reads the next serialized pack and wraps a plain MeasurementPack as a
	 * MotionFlagMeasurementPack. It then stamps, pads, strips, calibrates and filters the pack
	 * before notifying listeners. It returns null at the end of the stream, on a read or class
	 * error, or when filtering leaves nothing.
	 */
	public final MotionFlagMeasurementPack readNextPack() {
		try {
			final Object o = this.objectInput.readObject();

			MeasurementPack pack;
			if (o instanceof MotionFlagMeasurementPack) {
				pack = (MotionFlagMeasurementPack)o;
			} else {
				pack = new MotionFlagMeasurementPack((MeasurementPack)o);
			}

			if (overrideTimestamp) {
				pack.timestamp = System.currentTimeMillis();
			}

			// Packs with fewer entries than the retry count are passed to padTo(0).
			if (pack.MAC.length < configuration.getRetryCount()) {
				pack.padTo(0);
			}
						
			// A leading MAC of 0 is dropped along with its RSSI, so [0,a,b] becomes [a,b].
			if ((pack.MAC.length > 0) && (pack.MAC[0] == 0)) {
				final long[] rawMac = new long[pack.MAC.length - 1];
				final float[] rawRssi = new float[pack.MAC.length - 1];
				System.arraycopy(pack.MAC, 1, rawMac, 0, pack.MAC.length - 1);
				System.arraycopy(pack.RSSI, 1, rawRssi, 0, pack.MAC.length - 1);
				pack.MAC = rawMac;
				pack.RSSI = rawRssi;
			}
			
			applyCalibration(pack);

			final MotionFlagMeasurementPack mfpack = (MotionFlagMeasurementPack)filterKnownMacs(pack);
			// Synchronized so notification cannot run while a listener is being added or removed.
			synchronized (this) {
				notifyListeners(mfpack);
			}
			return mfpack;
		} catch (ClassCastException doh) {
			log.error(strings[28], doh);
		} catch (EOFException eof) {
			// The end of the stream is expected during replay, so it is logged only at trace
			// level.
			log.trace(strings[26], eof);
		} catch (IOException io) {
			log.error(strings[28], io);
		} catch (ClassNotFoundException cnf) {
			log.error(strings[27], cnf);
		}
		return null;
	}

	@Override
	public final WiFiDeviceConfiguration getConfiguration() {
		return this.configuration;
	}

	public final boolean isAvailable() {
		return true;
	}

	/**
	 * Returns the enabled flag; getPack reopens an exhausted replay file only when this is true.
	 */
	public final boolean tryShutdown() {
		return enabled;
	}

	public final int clearConfigs() {
		return 0;
	}
}
