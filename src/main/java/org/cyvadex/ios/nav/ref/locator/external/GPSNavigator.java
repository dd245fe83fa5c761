/*
 * Supplies positions from GPS fixes, read either from a registered GPS device or from a
 * WifiPositioner, and passes them to a PositionUpdater that serves FixListeners. doInitialize must
 * run first: it resolves the session handle, picks the data source, registers configuration
 * listeners, creates the tracker and looks up the attribute keys. doStart then runs a
 * GpsRefreshTask on its own thread, and doStop signals that thread, interrupts it and joins it.
 * toPosition turns raw GPSData into a Cartesian Position3D that carries accuracy and raw-data
 * attributes. getPosition, updateCurrentPosition and the tracker share currentPosition and
 * lastPosition.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceType;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.app.nav.FixListener;
import org.app.nav.NavRegistry;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.dev.DeviceProvider;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.dev.gps.GPSDevice;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.AttributeStore;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.pos.PositionSource;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.pos.Profile;
import org.cyvadex.ios.nav.ref.locator.NavigatorUnit;
import org.cyvadex.ios.nav.ref.locator.PositionUpdater;
import org.cyvadex.ios.nav.ref.locator.rpbased.RpBasedLocator;

public final class GPSNavigator extends RefCountedStartable implements
		PositionProvider, PositionEstimator {

	public static final Logger log = Logger.getLogger(GPSNavigator.class);

	/**
	 * getNavigator creates this lazily, doInitialize sets it if it is unset, and doShutdown clears
	 * it.
	 */
	public static GPSNavigator instance;
	
	public boolean useGpsDevice;
	
	/**
	 * Maps a fix's reported accuracy to the float attribute that toPosition stores.
	 */
	public final QuadraticModel thresholdListener = new QuadraticModel(this);
	
	/**
	 * Handle created by initSession; its stored long is the id used to look up the GPS device or
	 * the emulated positioner.
	 */
	public TypedRecord session;

	public boolean useAltitude;

	/**
	 * Position last returned to callers; it may be the same object as lastPosition or
	 * defaultPosition.
	 */
	public Position3D currentPosition;

	public final Position3D defaultPosition = new Position3D(Site.getDefaultSite());
	
	/**
	 * Most recent real fix; it is marked not fresh whenever it is reused as a fallback.
	 */
	public Position3D lastPosition;

	public Profile floatKey;

	public Profile qualityKey;

	public Profile rawDataKey;
	
	public PositionUpdater tracker;
	
	public NavigatorUnit navigatorUnit;
	
	public PositionSource updater;

	public boolean usePrimarySource;
	
	public WifiPositioner dataSource;
	
	/**
	 * Starts at 1000 and is changed only through setUpdateInterval.
	 */
	public long updateInterval = 1000L;

	/**
	 * -1 means initSession reads the id from configuration.
	 */
	public final long sessionId;

	public static boolean debugMode;
	public GpsRefreshTask positionLoop;
	public Thread workerThread;

	public static final String[] strings;
	static {
		// Fills the 19-entry strings table by XOR-ing each character with a repeating
		// five-character key. The entries serve as the thread name, log messages and configuration
		// keys.
		String[] values = new String[19];
		String substring = "";
		int substringIndex = -1;
		int stringIdx = 0;

		while (true) {
			char[] data = substring.toCharArray();
			for (int i = 0, len = data.length; i < len; i++) {
				char ch = data[i];
				ch = (char) (ch ^ (i % 5 == 0 ? 'H' : i % 5 == 1 ? ']' : i % 5 == 2 ? 'E' : i % 5 == 3 ? 'l' : '&'));
				data[i] = ch;
			}

			String value = new String(data).intern();
			switch (substringIndex) {
			case 0:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 1;
				stringIdx = 2;
				continue;
			case 1:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 2;
				stringIdx = 3;
				continue;
			case 2:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 3;
				stringIdx = 4;
				continue;
			case 3:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 4;
				stringIdx = 5;
				continue;
			case 4:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 5;
				stringIdx = 6;
				continue;
			case 5:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 6;
				stringIdx = 7;
				continue;
			case 6:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 7;
				stringIdx = 8;
				continue;
			case 7:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 8;
				stringIdx = 9;
				continue;
			case 8:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 9;
				stringIdx = 10;
				continue;
			case 9:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 10;
				stringIdx = 11;
				continue;
			case 10:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 11;
				stringIdx = 12;
				continue;
			case 11:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 12;
				stringIdx = 13;
				continue;
			case 12:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 13;
				stringIdx = 14;
				continue;
			case 13:
				values[stringIdx] = value;
				substringIndex = 14;
				stringIdx = 15;
				substring = "";
				continue;
			case 14:
				values[stringIdx] = value;
				substringIndex = 15;
				substring = "";
				stringIdx = 16;
				continue;
			case 15:
				values[stringIdx] = value;
				substringIndex = 16;
				substring = "";
				stringIdx = 17;
				continue;
			case 16:
				values[stringIdx] = value;
				substringIndex = 17;
				substring = "";
				stringIdx = 18;
				continue;
			case 17:
				values[stringIdx] = value;
				strings = values;
				break;
			default:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 0;
				stringIdx = 1;
				continue;
			}
			break;
		}
	}
	
	public GPSNavigator() {

		super();
		// With -1, initSession has to resolve the id from configuration.
		this.sessionId = -1L;
	}
	
	public GPSNavigator(long id) {
		
		super();
		this.sessionId = id;
	}

	private float applyThreshold(float value) {

		return this.thresholdListener.evaluate(value);
	}

	private Position3D toPosition(GPSData data) {

		// No usable fix, because data is null or its fix quality is 0. lastPosition gets a zero
		// float attribute and a copy of the raw data, and null is returned.
		if (data == null || data.getFixQuality() == 0) {
			if (this.lastPosition != null) {
				this.lastPosition.attributes = new AttributeStore(this.lastPosition);
				this.lastPosition.attributes.setValue(this.floatKey, new Float(0.0F));
				this.lastPosition.attributes.setValue(this.rawDataKey, data == null ? null : new GPSData(data));
			}
			
			return null;
		}

		PositionWGS84 pos = new PositionWGS84();

		pos.Latitude = (float) data.getLatitude();
		pos.Longitude = (float) data.getLongitude();

		// Altitude comes from the fix only when useAltitude is set and debugMode is off; otherwise
		// z is fixed at 1.5.
		if (this.useAltitude) {
			pos.z = data.getAltitude();
			
			if (debugMode)
				pos.z = 1.5F;
		} else {
			pos.z = 1.5F;
		}

		try {
			Position3D cartPos = pos.toCartesian();
			cartPos.timestamp = System.currentTimeMillis();
			cartPos.fresh = true;
			
			if (cartPos != null) {
				// A new AttributeStore replaces any earlier one, so each position carries only its
				// own fix's accuracy value and raw data.
				cartPos.attributes = new AttributeStore(cartPos);
				cartPos.attributes.setValue(this.floatKey, new Float(
						applyThreshold(data.getAccuracy())));
				cartPos.attributes.setValue(this.rawDataKey, new GPSData(data));
			}
			
			return cartPos;
		} catch (IllegalArgumentException e) {
			GPSNavigator.log.warn(strings[18], e);
			return this.lastPosition;
		}
	}

	public static PositionSource getUpdater(GPSNavigator gpsNavigator) {
		
		return gpsNavigator.updater;
	}

	public static GPSNavigator createWithId(long id) {
		return new GPSNavigator(id);
	}

	/**
	 * @param updateInterval the updateInterval to set
	 */
	public static void setUpdateInterval(GPSNavigator navigator, long updateInterval) {
		navigator.updateInterval = updateInterval;
	}

	/**
	 * @param updater the updater to set
	 */
	public static void setUpdater(GPSNavigator navigator,
			PositionSource updater) {
		navigator.updater = updater;
	}

	public static Position3D readPosition(GPSNavigator gpsNavigator) {
		return gpsNavigator.readSourcePosition();
	}

	private boolean initSession() {

		// When no id was given, the configured value must parse as a long and must not be -1;
		// otherwise initialization fails.
		long actualId = this.sessionId;
		if (actualId == -1) {
			try {
				String tag = ConfigManager.store.getOrDefault(
						strings[17], strings[13]);
				actualId = Long.valueOf(tag);
			} catch (NumberFormatException e) {
				GPSNavigator.log.error(strings[15]);

				return false;
			}

			if (actualId == -1)
				return false;
		}

		// The handle is found by the hash of a fixed prefix joined with the id, so equal ids give
		// the same handle key.
		int hash = (strings[12] + actualId).hashCode();

		this.session = HandlePool.getHandleOfKind(hash, Kind3.CODED);
		this.session.setName(strings[14]);
		this.session.setCode(strings[16]);
		this.session.storeLong(actualId);
		this.session.storeString(strings[14]);

		return true;
	}

	public static long getUpdateInterval(GPSNavigator navigator) {
		
		return navigator.updateInterval;
	}

	private Position3D readSourcePosition() {

		GPSData fix;
		
		// Device path: the session id looks up a DeviceProvider, and the call returns null when
		// none is registered; GPS unit 0 is then opened and its data cast to GPSData.
		if (this.useGpsDevice) {
			long deviceId = this.session.loadLong();
			DeviceProvider device = (DeviceProvider) NavRegistry.getEntity(deviceId);
			if (device == null) {
				return null;
			}
			
			GPSDevice gpsDevice = (GPSDevice) device.openDevice(DeviceType.GPS, 0);
			fix = (GPSData) gpsDevice.getData();
		} else {
			// Otherwise the data source supplies filtered data when usePrimarySource is set, and
			// raw data when it is not.
			fix = this.usePrimarySource ? this.dataSource.getFilteredGpsData()
					: this.dataSource.getGpsData();
		}
		
		Position3D pos3d = this.toPosition(fix);
		
		return pos3d;
	}

	public static Logger getLogger() {

		return log;
	}

	/**
	 * @return the instance
	 */
	public static GPSNavigator getNavigator() {
		
		// Lazily creates an instance with sessionId -1 when none exists.
		if (instance == null) {
			instance = new GPSNavigator();
		}

		return instance;
	}

	@Override
	public TypedRecord getKey() {
		return this.session;
	}

	@Override
	public Position3D getPosition2() {
		if (this.lastPosition == null)
			return null;

		// lastPosition is replaced by a stale copy, and that same object is returned, so changing
		// it also changes lastPosition.
		this.lastPosition = new Position3D(this.lastPosition);
		this.lastPosition.fresh = false;

		return this.lastPosition;
	}

	@Override
	public Position3D updateWith(Position3D pos) {

		// The argument is ignored. The fresh reading is stored first, because when started
		// getPosition uses currentPosition and falls back to lastPosition or the default only if
		// that reading is null.
		this.currentPosition = this.readSourcePosition();
		this.currentPosition = this.getPosition();

		// A result at the default site counts as no position.
		if (this.currentPosition == null
				|| this.currentPosition.site == Site.getDefaultSite())
			return null;

		return this.currentPosition;
	}

	@Override
	public Position3D averageOf(Object[] o) {

		return this.getPosition();
	}

	@Override
	public void setFixes(List<FixListener> listeners) {

		// Rebuilds the tracker's state from the session, the current position, the root site and
		// the given listeners.
		this.tracker.reconfigure(this.session, this.currentPosition,
				ModelGlobals.rootLocation.getSite(), listeners);
	}

	public void updateCurrentPosition(Position3D position) {
		update: {
			// A null position reuses lastPosition, marked stale. A real position is copied,
			// stamped with the root site, and becomes both current and last.
			if (position == null) {
				if (this.lastPosition != null) {
					this.lastPosition.fresh = false;
				}
				
				this.currentPosition = this.lastPosition;
				
				if (!debugMode)
					break update;
			}
		
			position.site = ModelGlobals.rootLocation.getSite();
			this.currentPosition = new Position3D(position);
			this.lastPosition = this.currentPosition;
		}

		// Tags the position with a BlendWeights object that gives this session weight 1.0,
		// creating the attribute store if it is missing.
		if (this.currentPosition != null) {
			BlendWeights quality = new BlendWeights();
			quality.setWeight(this.session, 1.0F);

			if (this.currentPosition.attributes == null) {
				this.currentPosition.attributes = new AttributeStore(
						this.currentPosition);
			}

			this.currentPosition.attributes.setValue(this.qualityKey, quality);
		}

		// The tracker is updated even when currentPosition is null.
		this.tracker.setPosition(this.currentPosition);
	}

	@Override
	public boolean accepts(FixListener listener) {

		boolean added = this.tracker.addListener(listener);
		
		return added;
	}

	@Override
	public List<FixListener> getFixes() {
		return this.tracker.getListeners();
	}

	@Override
	public Position3D getPosition() {
		// When started, getPosition returns a copy of the cached position, falling back to
		// lastPosition (made stale) and then to defaultPosition. When not started, it reads the
		// source directly, records the result through updateCurrentPosition and returns a copy, or
		// null if there is no fix.
		if (this.isStarted()) {
			if (this.currentPosition == null) {
				if (this.lastPosition != null) {
					this.lastPosition.fresh = false;
					this.currentPosition = this.lastPosition;
					
					if (debugMode)
						this.currentPosition = this.defaultPosition;
				} else {
					this.currentPosition = this.defaultPosition;
				}
			}

			this.currentPosition.site = ModelGlobals.rootLocation.getSite();

			return new Position3D(this.currentPosition);
		} else {
			Position3D pos = this.readSourcePosition();
			if (pos == null)
				return null;
			this.updateCurrentPosition(pos);

			return new Position3D(pos);
		}
	}

	@Override
	public void register(FixListener fix) {
		this.tracker.removeListener(fix);
	}

	@Override
	public void reset() {

		// Stops the old tracker and then builds a new one that keeps its listeners, forces updates
		// when started, and starts it with the current position.
		this.stop2();

		List<FixListener> listeners = this.tracker.getListeners();
		this.tracker = new PositionUpdater(this, this.session,
				this.currentPosition, ModelGlobals.rootLocation.getSite(), listeners);
		if (this.isStarted())
			this.tracker.setForceUpdate(true);
		
		this.tracker.startUpdates();
		this.tracker.setPosition(this.currentPosition);
	}

	@Override
	public void stop2() {
		if (this.tracker != null) {
			this.tracker.stopUpdates();
		}
	}

	@Override
	public boolean doInitialize() {
		
		// The session must be resolved before anything else, because the device lookup, the
		// emulated positioner and the tracker all depend on it.
		if (instance == null)
			instance = this;
		
		if (!this.initSession()) {
			return false;
		}

		this.useGpsDevice = Boolean.parseBoolean(ConfigManager.store.getOrDefault(strings[6],
				Keys.FALSE_TEXT));
		
		this.navigatorUnit = (NavigatorUnit) RegistryHub.find(NavigatorUnit.class);

		boolean useRpEmulator = Boolean.valueOf(ConfigManager.store.getOrDefault(
				strings[9], Keys.FALSE_TEXT));
		
		// Without a GPS device, a WifiPositioner is required: the emulated one from RpBasedLocator
		// when configured, or the registered one otherwise. Initialization fails if none is found.
		if (!this.useGpsDevice) {
			if (useRpEmulator) {
				WifiPositioner locator = RpBasedLocator.getInstance().getDevice(this.session.loadLong());
				this.dataSource = locator;
				if (debugMode) {
					WifiPositioner signal = (WifiPositioner) RegistryHub.find(WifiPositioner.class);
					this.dataSource = signal;
				}
			} else {
				WifiPositioner signal = (WifiPositioner) RegistryHub.find(WifiPositioner.class);
				this.dataSource = signal;
			}

			if (this.dataSource == null) {
				return false;
			}
		}

		// Registers an IntervalSettingListener for a configuration key, with a default value.
		ConfigManager.store.putChecked(strings[7], strings[3], new IntervalSettingListener(this));
		
		this.tracker = new PositionUpdater(this, this.session, currentPosition, ModelGlobals.rootLocation.getSite(), new ArrayList<FixListener>());
	
		// The tracker starts its own updates only when no NavigatorUnit is registered.
		if (this.navigatorUnit == null) {
			this.tracker.startUpdates();
		}

		ConfigManager.store.putChecked(strings[11], strings[4], new GpsConfigListener(this));
		
		this.usePrimarySource = Boolean.parseBoolean(ConfigManager.store.getOrDefault(
				strings[1], Keys.FALSE_TEXT));
		this.useAltitude = Boolean.parseBoolean(ConfigManager.store.getOrDefault(
				strings[5], Keys.FALSE_TEXT));

		// Attribute keys used by toPosition and updateCurrentPosition; they are resolved here, so
		// conversions made before this point get null keys.
		this.floatKey = AttributeRegistry.instance.attributeByName(strings[2]);
		this.qualityKey = AttributeRegistry.instance
				.attributeByName(strings[8]);
		this.rawDataKey = AttributeRegistry.instance
				.attributeByName(strings[10]);

		return true;
	}

	@Override
	public void doShutdown() {
		
		if (this.tracker != null) {
			this.tracker.stopUpdates();
		}

		// Unregisters the threshold model along with stopping the tracker and clearing the shared
		// instance.
		this.thresholdListener.unregister();
		
		GPSNavigator.instance = null;
	}

	@Override
	public void tryStart() {

		if (this.updater != null) {
			this.updater.reset();
		}
	}
	
	@Override
	public boolean doStart() {

		boolean enabled = GPSNavigator.debugMode;
		// Each start builds a new task and thread, so a stopped navigator can be started again.
		this.positionLoop = new GpsRefreshTask(this);
		GpsRefreshTask.setStopRequested(this.positionLoop, false);

		this.workerThread = new Thread(this.positionLoop, strings[0]);
		this.workerThread.start();
		
		// The data source is started here only when it is owned locally, meaning there is no
		// NavigatorUnit and no GPS device; doStop mirrors this condition.
		if (this.navigatorUnit == null && !this.useGpsDevice) {
			if (this.dataSource != null) {
				this.dataSource.start();
			}
		}
		
		if (this.tracker != null)
			this.tracker.setForceUpdate(true);
		
		boolean started = super.doStart();

		// debugMode is set back to the value read before super.doStart, but only when
		// AbstractService.instanceCount is nonzero.
		if (AbstractService.instanceCount != 0) {
			GPSNavigator.debugMode = enabled;
		}

		return started;
	}

	@Override
	public void doStop() {

		// Requires a prior doStart, since positionLoop and workerThread are set there. The stop
		// flag is set before the interrupt so that the loop exits instead of waiting again.
		GpsRefreshTask.setStopRequested(this.positionLoop, true);
		this.workerThread.interrupt();
		
		if (this.navigatorUnit == null && !this.useGpsDevice) {
			if (this.dataSource != null) {
				this.dataSource.stop();
			}
		}
		
		if (this.tracker != null)
			this.tracker.setForceUpdate(false);
		
		try {
			// Waits for the worker to finish; an interrupt during this wait is ignored and the
			// call returns.
			this.workerThread.join();
		} catch (InterruptedException e) {
		}
	}
}
