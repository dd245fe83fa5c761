/*
 * Produces position estimates by matching a device fingerprint with up to two reference-point
 * locators, and publishes each accepted position to a PositionUpdater session and an optional
 * reload handler. doInitialize registers setting listeners, resolves the session handle, the
 * device source and the locators through Config and RegistryHub, and doStart then launches the
 * worker thread and devices, which doStop winds down again. While started, getPosition serves the
 * cached currentPosition; before that it computes a new estimate through computePosition and
 * stores it. Every stored position passes through storePosition, which timestamps it, keeps a
 * copy, tags that copy with a session weight and forwards it.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.Config;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.model.LocationRing;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.AttributeStore;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.pos.Profile;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.FingerprintProvider;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.cyvadex.ios.nav.ref.locator.NavigatorUnit;
import org.cyvadex.ios.nav.ref.locator.PositionUpdater;
import org.cyvadex.ios.nav.ref.locator.reloading.ContentLoader;
import org.cyvadex.ios.nav.ref.locator.reloading.ReloadingLocator;

/**
 * The lifecycle hooks doInitialize, doStart, doStop and doShutdown come from RefCountedStartable,
 * and averageOf is the estimator entry point that shares computePosition with getPosition.
 */
public final class DivReferencePointNavigator extends RefCountedStartable
    implements PositionProvider, PositionEstimator {

	/**
	 * Starts at 200 from the constructor; the static setReloadInterval overwrites it.
	 */
	public long reloadInterval;

	/**
	 * seedLocator and gridLocator are built in doInitialize only when their settings are enabled;
	 * the Ref fields alias them, and computePosition builds the Ref ones itself if they are still
	 * null.
	 */
	public PositionSource seedLocator;
	public PositionSource seedLocatorRef;
	public PositionSource gridLocator;
	public PositionSource gridLocatorRef;

	/**
	 * Built near the end of doInitialize; stop2 and doStop both notify it with
	 * onReferenceSet(null, true).
	 */
	public ReferenceListener fallbackLocator;

	/**
	 * Returned when no fingerprint or match is available; getPosition may replace it with the last
	 * stored position.
	 */
	public Position3D defaultPosition;

	public static final Logger log = Logger.getLogger(DivReferencePointNavigator.class);

	/**
	 * Filled with 29 entries by the static block; indices serve as config keys, log messages and
	 * names.
	 */
	public static final String[] STRINGS;
	public static final String DEFAULT_ENABLED;
	public static final String DEFAULT_GRID_ENABLED;

	/**
	 * storePosition sets currentPosition and previousPosition to the same copy; getPosition2 later
	 * swaps previousPosition for a non-fresh copy.
	 */
	public Position3D currentPosition;
	public Position3D previousPosition;

	public ReferencePoint referencePoint;

	public PointLocator identifier;
	/**
	 * Created once in doInitialize, rebuilt by reset and set to null by doShutdown; the listener
	 * methods and storePosition need it non-null.
	 */
	public PositionUpdater locatorSession;
	/**
	 * When started, updateWith stores incoming points only while this is true.
	 */
	public boolean reloadEnabled;

	public Profile projection;
	public ReloadingLocator reloadingLocator;
	public WifiPositioner deviceSource;
	public TypedRecord session;
	public ContentLoader reloadingHandler;
	public Thread workerThread;
	public NavigatorUnit navigatorUnit;
	/**
	 * A value of -1 makes clearConfigs read the id from configuration.
	 */
	public final long sessionId;

	public NavigatorConfigListener configListener;

	public NavigatorWorker worker;

	public static DivReferencePointNavigator instance;

	// builds the string table
	static {
		// The loop is a state machine: each pass transforms encoded, interns it into table[index]
		// and moves to the next state.
		String[] table = new String[29];
		String encoded = "";
		// State -1 reaches the default case first, which fills slot 0 and moves to state 0 for
		// slot 1; cases 0 to 26 each fill one slot and advance by one.
		int state = -1;
		int index = 0;
		while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int pos = 0; length > pos; pos++) {
				char ch = chars[pos];
				// Each character is XORed with one of five constants chosen by its position modulo
				// 5.
				int slot = pos % 5;
				chars[pos] = (char) (ch ^ (slot != 0 ? slot != 1 ? slot != 2 ? slot != 3 ? 108 : 25 : 46 : 39 : 7));
			}
			String decoded = new String(chars).intern();
			switch (state) {
			case 0:
				table[index] = decoded;
				encoded = "";
				state = 1;
				index = 2;
				continue;
			case 1:
				table[index] = decoded;
				encoded = "";
				state = 2;
				index = 3;
				continue;
			case 2:
				table[index] = decoded;
				encoded = "";
				state = 3;
				index = 4;
				continue;
			case 3:
				table[index] = decoded;
				encoded = "";
				state = 4;
				index = 5;
				continue;
			case 4:
				table[index] = decoded;
				encoded = "";
				state = 5;
				index = 6;
				continue;
			case 5:
				table[index] = decoded;
				encoded = "";
				state = 6;
				index = 7;
				continue;
			case 6:
				table[index] = decoded;
				encoded = "";
				state = 7;
				index = 8;
				continue;
			case 7:
				table[index] = decoded;
				encoded = "";
				state = 8;
				index = 9;
				continue;
			case 8:
				table[index] = decoded;
				encoded = "";
				state = 9;
				index = 10;
				continue;
			case 9:
				table[index] = decoded;
				encoded = "";
				state = 10;
				index = 11;
				continue;
			case 10:
				table[index] = decoded;
				encoded = "";
				state = 11;
				index = 12;
				continue;
			case 11:
				table[index] = decoded;
				encoded = "";
				state = 12;
				index = 13;
				continue;
			case 12:
				table[index] = decoded;
				index = 14;
				encoded = "";
				state = 13;
				continue;
			case 13:
				table[index] = decoded;
				index = 15;
				state = 14;
				encoded = "";
				continue;
			case 14:
				table[index] = decoded;
				index = 16;
				state = 15;
				encoded = "";
				continue;
			case 15:
				table[index] = decoded;
				index = 17;
				state = 16;
				encoded = "";
				continue;
			case 16:
				table[index] = decoded;
				index = 18;
				state = 17;
				encoded = "";
				continue;
			case 17:
				table[index] = decoded;
				index = 19;
				state = 18;
				encoded = "";
				continue;
			case 18:
				table[index] = decoded;
				index = 20;
				state = 19;
				encoded = "";
				continue;
			case 19:
				table[index] = decoded;
				index = 21;
				state = 20;
				encoded = "";
				continue;
			case 20:
				table[index] = decoded;
				index = 22;
				state = 21;
				encoded = "";
				continue;
			case 21:
				table[index] = decoded;
				index = 23;
				state = 22;
				encoded = "";
				continue;
			case 22:
				table[index] = decoded;
				index = 24;
				state = 23;
				encoded = "";
				continue;
			case 23:
				table[index] = decoded;
				state = 24;
				encoded = "";
				index = 25;
				continue;
			case 24:
				table[index] = decoded;
				index = 26;
				encoded = "";
				state = 25;
				continue;
			case 25:
				table[index] = decoded;
				index = 27;
				state = 26;
				encoded = "";
				continue;
			case 26:
				table[index] = decoded;
				index = 28;
				state = 27;
				encoded = "";
				continue;
			// The last state fills slot 28 and assigns the final fields; the switch break is
			// followed by a loop break.
			case 27:
				table[index] = decoded;
				STRINGS = table;
				// Both locator settings therefore default to the true text used by Keys.
				DEFAULT_ENABLED = Keys.TRUE_TEXT;
				DEFAULT_GRID_ENABLED = DivReferencePointNavigator.DEFAULT_ENABLED;
				break;
			default:
				table[index] = decoded;
				encoded = "";
				state = 0;
				index = 1;
				continue;
			}
			break;
		}
	}

	/**
	 * reloadInterval starts at 200 and the default position at the site origin.
	 */
	public DivReferencePointNavigator(long _sessionId) {
		defaultPosition = new Position3D(Site.getOrigin());
		reloadInterval = 200L;
		sessionId = _sessionId;
	}

	public DivReferencePointNavigator() {
		// -1 tells clearConfigs to take the session id from configuration.
		this(-1L);
	}

	/**
	 * This and the following static helpers read or write one field of the given navigator with no
	 * checks.
	 */
	public static TypedRecord getSession(DivReferencePointNavigator navigator) {
		return navigator.session;
	}

	public static void setReloadInterval(DivReferencePointNavigator navigator, long interval) {
		navigator.reloadInterval = interval;
	}

	public static void setCurrentPosition(DivReferencePointNavigator navigator, Position3D position) {
		navigator.currentPosition = position;
	}

	public static void assignReferencePoint(DivReferencePointNavigator navigator, ReferencePoint point) {
		navigator.referencePoint = point;
	}

	public static void setIdentifier(DivReferencePointNavigator navigator, PointLocator identifier) {
		navigator.identifier = identifier;
	}

	public static void setReloadEnabled(DivReferencePointNavigator navigator, boolean enabled) {
		navigator.reloadEnabled = enabled;
	}

	public static PositionSource getSeedLocator(DivReferencePointNavigator navigator) {
		return navigator.seedLocator;
	}

	public static PositionSource getGridLocator(DivReferencePointNavigator navigator) {
		return navigator.gridLocator;
	}

	public static ReferenceListener getFallbackLocator(DivReferencePointNavigator navigator) {
		return navigator.fallbackLocator;
	}

	public static long getReloadInterval(DivReferencePointNavigator navigator) {
		return navigator.reloadInterval;
	}

	public static Position3D getCurrentPosition(DivReferencePointNavigator navigator) {
		return navigator.currentPosition;
	}

	public static Position3D getPreviousPosition(DivReferencePointNavigator navigator) {
		return navigator.previousPosition;
	}

	public static Position3D getDefaultPosition(DivReferencePointNavigator navigator) {
		return navigator.defaultPosition;
	}

	public static ReferencePoint getReferencePoint(DivReferencePointNavigator navigator) {
		return navigator.referencePoint;
	}

	public static Logger getLog() {
		return log;
	}

	public static Logger getLogger() {
		return log;
	}

	public static NavigatorWorker getWorker(DivReferencePointNavigator navigator) {
		return navigator.worker;
	}

	public static PointLocator getIdentifier(DivReferencePointNavigator navigator) {
		return navigator.identifier;
	}

	public static WifiPositioner getDeviceSource(DivReferencePointNavigator navigator) {
		return navigator.deviceSource;
	}

	public static ContentLoader getReloadingHandler(DivReferencePointNavigator navigator) {
		return navigator.reloadingHandler;
	}

	public static PositionUpdater getLocatorSession(DivReferencePointNavigator navigator) {
		return navigator.locatorSession;
	}

	@Override
	public TypedRecord getKey() {
		return session;
	}

	@Override
	public Position3D getPosition2() {
		// The non-fresh copy becomes the new previousPosition too, so caller and field share one
		// object while currentPosition keeps the old one.
		if (previousPosition != null) {
			previousPosition = new Position3D(previousPosition);
			previousPosition.fresh = false;
			return previousPosition;
		} else {
			return null;
		}
	}

	@Override
	public Position3D updateWith(Position3D data) {
		// a fresh point goes to the reloading locator and is stored before the position is recomputed
		if (data != null && data.fresh) {
			if (reloadingLocator != null) {
				reloadingLocator.locate(this, data);
			}

			// When started, the point is stored only as a non-fresh copy, and only if the handler
			// reports it contains the point and reloading is enabled; before start it is stored as
			// given and the handler is called with true.
			if (isStarted()) {
				if (reloadingHandler != null
						&& reloadingHandler.containsPoint(data, false)
						&& reloadEnabled) {
					Position3D copy = new Position3D(data);
					copy.fresh = false;
					storePosition(copy);
				}
			} else {
				storePosition(data);
				if (reloadingHandler != null) {
					reloadingHandler.containsPoint(data, true);
				}
			}

			// getPosition returns a copy of currentPosition when started, or computes and stores a
			// new estimate otherwise; a non-fresh result yields null and is not stored again.
			Position3D position = getPosition();
			if (!position.fresh) {
				return null;
			}
			storePosition(position);
			return position;
		}

		// With no data, a fresh copy of the default position stamped with the current time seeds
		// the reloading locator; this branch, like non-fresh input, returns null.
		if (data == null && reloadingLocator != null) {
			data = new Position3D(defaultPosition);
			data.timestamp = LocationRing.currentTime();
			data.fresh = true;
			reloadingLocator.locate(this, data);
			if (reloadingHandler != null) {
				reloadingHandler.containsPoint(data, true);
			}
		}

		return null;
	}

	/**
	 * Synchronized so getPosition and averageOf cannot interleave locator state; supplied is
	 * forwarded to both locators' findNeighborWith.
	 */
	private synchronized Position3D computePosition(Object[] supplied) {
		if (deviceSource != null) {
			deviceSource.resetFilter();
		}

		FingerprintProvider fp = (FingerprintProvider)RegistryHub
				.find(FingerprintProvider.class);
		// Without a fingerprint provider or fingerprint the default position is returned and no
		// locator is touched.
		if (fp == null) {
			log.warn(STRINGS[28]);
			return defaultPosition;
		}

		Fingerprint finger = fp.getFingerprint();
		if (finger == null) {
			log.warn(STRINGS[27]);
			return defaultPosition;
		}

		// The seed locator is created here only if its setting is enabled; the grid locator below
		// is created whenever it is missing.
		if (Boolean.valueOf(Config.store.getWithDefault(STRINGS[6], Keys.TRUE_TEXT))) {
			if (seedLocatorRef == null) {
				seedLocatorRef = new MatchingLocator(this, identifier, deviceSource);
				seedLocatorRef.isReady();
			}
		}

		if (gridLocatorRef == null) {
			gridLocatorRef = new ReferenceLocator(this, identifier, deviceSource);
			gridLocatorRef.isReady();
		}

		if (seedLocatorRef != null) {
			seedLocatorRef.setListener(finger);
		}

		if (gridLocatorRef != null) {
			// identifier.covers runs before the grid locator gets the fingerprint.
			identifier.covers(finger);
			gridLocatorRef.setListener(finger);
		}

		ReferencePoint coarsePoint = null;
		Position3D finePoint = null;

		if (seedLocatorRef != null) {
			coarsePoint = seedLocatorRef.findNeighborWith(null, supplied);
		}

		// Seed result P with grid result F returns a timestamped copy of F; no seed result but a
		// grid result returns its copy at once.
		if (gridLocatorRef != null) {
			if (coarsePoint != null) {
				gridLocatorRef.findNeighborWith(coarsePoint, supplied);
				finePoint = gridLocatorRef.getPosition();
			} else {
				gridLocatorRef.findNeighborWith(null, supplied);
				finePoint = gridLocatorRef.getPosition();
				if(finePoint != null) {
				    finePoint.timestamp = LocationRing.currentTime();

				    return new Position3D(finePoint);
				}
			}
		}

		// Only a seed result: the point itself, not a copy, is timestamped and returned.
		if (finePoint == null && coarsePoint != null) {

		    coarsePoint.timestamp = LocationRing.currentTime();

			return coarsePoint;
		}

		// Neither locator matched: a non-fresh copy of the previous position, or the default
		// position when none was stored.
		if (coarsePoint == null) {
			if (previousPosition != null) {
				return getPosition2();
			} else {
				return defaultPosition;
			}
		}

		// Reached only when both the coarse and the fine point are non-null.
		finePoint.timestamp = LocationRing.currentTime();

		return new Position3D(finePoint);
	}

	@Override
	public Position3D averageOf(Object[] supplied) {
		return computePosition(supplied);
	}

	public static DivReferencePointNavigator getNavigator() {
		// Creates a navigator with session id -1 when none exists; doInitialize also installs
		// itself when instance is null.
		if (instance == null) {
			instance = new DivReferencePointNavigator();
		}
		return instance;
	}

	@Override
	public void setFixes(List<FixListener> list) {
		// Rebuilds the session's listeners with the current position and site.
		locatorSession.reconfigure(session, currentPosition, LocationRing.getSite(), list);
	}

	private boolean clearConfigs() {
		long cachedId;
		// For -1 the id comes from configuration; a non-number logs an error and fails, and a
		// stored -1 also fails, which makes doInitialize return false.
		if(sessionId == -1L) {
			try {
			cachedId = Long.parseLong(Config.store.getOrDefault(
					STRINGS[0], STRINGS[4]));
			} catch (final NumberFormatException _e) {
				log.error(STRINGS[3]);
				return false;
			}
			if (cachedId == -1) {
				return false;
			}
		} else {
			cachedId = sessionId;
		}

		// The handle key is the hash of a prefix plus the id, so the same id always maps to the
		// same pool key.
		session = HandlePool.getHandleOfKind((STRINGS[1] + cachedId).hashCode(), Kind3.variantB);
		session.setName(STRINGS[5]);
		session.setCode(STRINGS[2]);
		session.storeLong(cachedId);
		session.storeString(STRINGS[5]);

		return true;
	}

	public void storePosition(Position3D position) {

		// With null input the previous position is reused, marked non-fresh.
		if (position == null) {
			previousPosition.fresh = false;
			currentPosition = previousPosition;
		} else {
			// The caller's object gets the timestamp, but the navigator keeps its own copy as both
			// current and previous.
			position.timestamp = LocationRing.currentTime();
			currentPosition = new Position3D(position);
			previousPosition = currentPosition;
		}

		if (currentPosition != null) {
			// Attaches weight 1 for this session under the projection attribute, which
			// doInitialize looks up as its last step.
			final BlendWeights weights = new BlendWeights();
			weights.setWeight(session, 1F);

			if (currentPosition.attributes == null) {
			    currentPosition.attributes = new AttributeStore(currentPosition);
			}
			currentPosition.attributes.setValue(projection, weights);
		}
		locatorSession.setPosition(currentPosition);

		if (reloadingHandler != null) {
			// The handler receives a separate copy, so it cannot alter currentPosition.
			reloadingHandler.reloadAt(session, new Position3D(currentPosition));
		}

	}

	public void setReferencePoint(ReferencePoint referencePoint) {
		this.referencePoint = referencePoint;
	}

	@Override
	public boolean accepts(FixListener fd) {
		return locatorSession.addListener(fd);
	}

	@Override
	public List<FixListener> getFixes() {
		return locatorSession.getListeners();
	}

	@Override
	public Position3D getPosition() {
		if (isStarted()) {
			// While started, a missing current position falls back to the previous one, marked
			// non-fresh, which also becomes the new default.
			if (currentPosition == null) {
				if (previousPosition != null) {
					previousPosition.fresh = false;
					defaultPosition = previousPosition;
					currentPosition = defaultPosition;
				} else {
					currentPosition = defaultPosition;
				}

			}
			// The stored object's timestamp is refreshed before a copy is returned.
			currentPosition.timestamp = LocationRing.currentTime();

			return new Position3D(currentPosition);

		} else {
			// Before start, every call runs the full locator pipeline and stores the result.
			Position3D position = computePosition(null);
			if (position == null) {
				return null;
			}

			storePosition(position);
			return new Position3D(position);
		}
	}

	@Override
	public void onUpdate(long _keepAlive) {

		if (workerThread != null) {
			try {
				// Waits at most _keepAlive for the worker thread to end; an interrupt is only
				// traced.
				workerThread.join(_keepAlive);
			} catch (InterruptedException _e) {
				if (log.isTraceEnabled()) {
					log.trace(STRINGS[25] + workerThread.getName()
							+ STRINGS[26]);
				}
			}

		}

	}

	@Override
	public void register(FixListener fd) {
		locatorSession.removeListener(fd);
	}

	public boolean isRunning() {
		return NavigatorWorker.isRunning(worker);
	}

	@Override
	public void reset() {
		// Stops updates of the current session, then replaces it with a new one that keeps the old
		// listeners.
		tryStart();

		locatorSession = new PositionUpdater(this, session, this.currentPosition, LocationRing.getSite(),
		                                  locatorSession.getListeners());
		if (isStarted()) {
			locatorSession.setForceUpdate(true);
		}
		locatorSession.startUpdates();
	}

	@Override
	public void tryStart() {
		// Despite its name, this only stops updates of the existing session; reset relies on that
		// before replacing it.
		if (locatorSession != null) {
			locatorSession.stopUpdates();
		}

	}

	@Override
	public boolean doInitialize() {
		log.debug(STRINGS[17]);
		// the setting listeners registered below hand their work to the worker
		worker = new NavigatorWorker(this);

		// Read before the listeners are registered; decides below whether the device comes from
		// RpBasedLocator or the registry.
		final boolean useDevice = Boolean.parseBoolean(Config.store.getOrDefault(
				STRINGS[11], Keys.FALSE_TEXT));

		Config.store.putChecked(STRINGS[22], STRINGS[14],
				new NavigatorLongListener(
						this));
		Config.store.putChecked(STRINGS[19], STRINGS[9],
				new NavigatorRefreshListener(this));
		Config.store.putChecked(STRINGS[20], STRINGS[12],
				new NavigatorProviderSetting(
						this));
		Config.store.putChecked(STRINGS[15], STRINGS[21],
				new NavigatorEnableSetting(
						this));

		configListener = new NavigatorConfigListener(this);
		Config.store.putChecked(STRINGS[8], "", configListener);

		currentPosition = new Position3D(Site.getOrigin());

		if (instance == null) {
			instance = this;
		}

		// A failure here returns false after the setting listeners are already registered.
		if (!clearConfigs()) {
			return false;
		}

		reloadingLocator = (ReloadingLocator)RegistryHub
				.find(ReloadingLocator.class);

		navigatorUnit = (NavigatorUnit)RegistryHub
				.find(NavigatorUnit.class);

		// The reloading handler is obtained only when the setting is on and a reloading locator is
		// registered.
		if (Boolean.parseBoolean(Config.store.getOrDefault(
				STRINGS[7], LocatorDefaults.RELOADING))) {
			if (reloadingLocator != null) {
				reloadingHandler = reloadingLocator
						.getCallback(STRINGS[13]);
			}
		}

		if (useDevice) {
			// The device is chosen by the session id that clearConfigs stored in the handle.
			deviceSource = RpBasedLocator.getInstance().getDevice(session.loadLong());
		} else {
			deviceSource = (WifiPositioner)RegistryHub
			        .find(WifiPositioner.class);

		}

		if (deviceSource == null) {
			return false;
		}

		// Without a NavigatorUnit, updateWith(null) seeds the reloading locator with the default
		// position.
		if(navigatorUnit == null) {
			updateWith((Position3D) null);
		}

		if (Boolean.valueOf(Config.store.getWithDefault(STRINGS[6], DEFAULT_ENABLED))) {
			seedLocator = new MatchingLocator(this, identifier, deviceSource);
			seedLocator.isReady();
			seedLocatorRef = seedLocator;
		}
		if (Boolean.valueOf(Config.store.getWithDefault(STRINGS[16], DEFAULT_GRID_ENABLED))) {
			gridLocator = new ReferenceLocator(this, identifier, deviceSource);
			gridLocator.isReady();
			gridLocatorRef = gridLocator;
		}

		fallbackLocator = new TrackingLocator(this, identifier, deviceSource);
		fallbackLocator.isReady();

		defaultPosition.timestamp = LocationRing.currentTime();

		// A session survives repeated initialization and starts with an empty listener list.
		if (locatorSession == null) {
			locatorSession = new PositionUpdater(this, session, currentPosition, LocationRing.getSite(),
					new ArrayList<FixListener>());
		}

		// With a NavigatorUnit present, updates are not started here; the same condition guards
		// device start and stop.
		if(navigatorUnit == null) {
			locatorSession.startUpdates();
		}

		projection = AttributeRegistry.instance.attributeByName(STRINGS[10]);

		log.debug(STRINGS[18]);

		return true;
	}

	@Override
	public void doShutdown() {
		if (log.isDebugEnabled()) {
			log.debug(STRINGS[24]);
		}

		// After this, setFixes, accepts and reset need a new doInitialize.
		if (locatorSession != null) {
			locatorSession.stopUpdates();

			locatorSession = null;
		}

		if (configListener != null) {
			Config.store.addValidator(STRINGS[8], configListener);
		}

		instance = null;

		HandlerFactory.reset();
	}

	@Override
	public void stop2() {
		if(fallbackLocator != null) {
			fallbackLocator.onReferenceSet(null, true);
		}
	}

	public boolean tryShutdown() {
		return NavigatorWorker.isFinished(worker);
	}

	@Override
	public boolean doStart() {
		Config.store.hasProperty(STRINGS[19]);

		// The stopped flag is cleared before the thread starts so the worker does not exit at
		// once.
		NavigatorWorker.setStopped(worker, false);
		workerThread = new Thread(worker, STRINGS[23] + session.getId());
		workerThread.start();

		if (navigatorUnit == null) {
			// The device is started only without a NavigatorUnit and only if it is not already
			// running.
			if(deviceSource != null && !deviceSource.isStarted()) {
				deviceSource.start();
			}
		}
		if (reloadingHandler != null) {
			reloadingHandler.start();
		}

		if (locatorSession != null) {
			locatorSession.setForceUpdate(true);
		}

		return super.doStart();
	}

	@Override
	public void doStop() {
		// The flag is set before the interrupt so the worker sees it when it wakes.
		NavigatorWorker.setStopped(worker, true);
		workerThread.interrupt();
		if (navigatorUnit == null) {
			if(deviceSource != null) {
				deviceSource.stop();
			}
		}

		if (reloadingHandler != null) {
			reloadingHandler.stop();
		}

		if (locatorSession != null) {
			locatorSession.setForceUpdate(false);
		}

		// Waits up to 10000 for the worker thread to finish before notifying the fallback locator.
		onUpdate(10000L);

		if (fallbackLocator != null) {
			fallbackLocator.onReferenceSet(null, true);
		}
	}

	/**
	 * Unlike getNavigator, this always builds a new navigator and leaves the static instance
	 * unchanged.
	 */
	public static DivReferencePointNavigator newInstance(long sessionId) {
		return new DivReferencePointNavigator(sessionId);
	}
}
