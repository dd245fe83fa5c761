package org.cyvadex.ios.nav.ref.locator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.app.nav.FixListener;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.cyvadex.ios.nav.model.LocationRing;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.PositionProvider;

/**
 * The navigator that runs the locator steps: a primary step (the configured locators in order) and, when it reports
 * so, a secondary step (a locator strategy); a watchdog switches between them, and the position the steps settle on
 * is published to the fix listeners. It is the host of the steps: the estimators they use, looked up by name, and
 * the updater that publishes.
 */
public class NavigatorUnit extends RefCountedStartable implements PositionProvider, PositionEstimator, LocationHost {

	public static final Logger log = Logger.getLogger(NavigatorUnit.class);

	public static NavigatorUnit instance;

	public final long id;
	public final Object lock = new Object();
	public final List<PositionEstimator> active = new ArrayList<PositionEstimator>();
	public Position3D position;
	public PositionUpdater updater;
	public TypedRecord session;
	public LocatorStep primaryLocator;
	public LocatorStep secondaryLocator;
	public NavigatorUpdateThread updateThread;
	public NavigatorUpdateThread provider;
	public LocatorWatchdog watchdog;
	public WatchdogThread watchdogThread;

	public NavigatorUnit(long id) {
		this.id = id;
	}

	public NavigatorUnit() {
		this(-1L);
	}

	public static synchronized NavigatorUnit getNavigator() {
		if (instance == null) {
			instance = new NavigatorUnit();
		}
		return instance;
	}

	public static NavigatorUnit getInstanceFor(long id) {
		return new NavigatorUnit(id);
	}

	public static Logger getLogger() {
		return log;
	}

	public static Object getLock(NavigatorUnit unit) {
		return unit.lock;
	}

	public static LocatorStep getPrimaryLocator(NavigatorUnit unit) {
		return unit.primaryLocator;
	}

	public static void setPrimaryLocator(NavigatorUnit unit, LocatorStep step) {
		unit.primaryLocator = step;
	}

	public static LocatorStep getSecondaryLocator(NavigatorUnit unit) {
		return unit.secondaryLocator;
	}

	public static void setSecondaryLocator(NavigatorUnit unit, LocatorStep step) {
		unit.secondaryLocator = step;
	}

	public static NavigatorUpdateThread getUpdateThread(NavigatorUnit unit) {
		return unit.updateThread;
	}

	public static void setUpdateThread(NavigatorUnit unit, NavigatorUpdateThread thread) {
		unit.updateThread = thread;
	}

	public static NavigatorUpdateThread getProvider(NavigatorUnit unit) {
		return unit.provider;
	}

	public static void setProvider(NavigatorUnit unit, NavigatorUpdateThread thread) {
		unit.provider = thread;
	}

	public static void setPosition(NavigatorUnit unit, Position3D position) {
		unit.position = position;
		if (unit.updater != null) {
			unit.updater.setPosition(position);
		}
	}

	/** The watchdog was asked to stop: the unit stops. */
	public static void onStopRequested(NavigatorUnit unit) {
		unit.stop();
	}

	// the position provider

	@Override
	public TypedRecord getKey() {
		return session;
	}

	@Override
	public boolean accepts(FixListener listener) {
		return updater.addListener(listener);
	}

	@Override
	public void register(FixListener listener) {
		updater.removeListener(listener);
	}

	@Override
	public Position3D getPosition() {
		return position == null ? null : new Position3D(position);
	}

	@Override
	public Position3D getPosition2() {
		return position;
	}

	@Override
	public Position3D updateWith(Position3D fix) {
		setPosition(this, fix);
		return fix;
	}

	@Override
	public Position3D averageOf(Object[] conditions) {
		return getPosition();
	}

	@Override
	public void setFixes(List<FixListener> fixes) {
		updater.reconfigure(session, position, LocationRing.getSite(), fixes);
	}

	@Override
	public List<FixListener> getFixes() {
		return updater.getListeners();
	}

	/** A new updater with the same listeners (the old one stopped). */
	@Override
	public void reset() {
		List<FixListener> listeners = updater == null ? new ArrayList<FixListener>() : updater.getListeners();
		tryStart();
		updater = new PositionUpdater(this, session, position, LocationRing.getSite(), listeners);
		if (isStarted()) {
			updater.setForceUpdate(true);
		}
	}

	@Override
	public void tryStart() {
		if (updater != null) {
			updater.stopUpdates();
		}
	}

	@Override
	public void stop2() {
		position = null;
	}

	public boolean isRunning() {
		return updater != null && updater.isRunning();
	}

	public void startUpdates() {
		updater.startUpdates();
	}

	// the host of the locator steps

	@Override
	public PositionEstimator findSite(String name) {
		Component found = RegistryHub.findByKind(name, 3);
		return found instanceof PositionEstimator ? (PositionEstimator) found : null;
	}

	public PositionEstimator getSensor(String name) {
		return findSite(name);
	}

	@Override
	public synchronized void add(PositionEstimator estimator) {
		if (estimator != null && !active.contains(estimator)) {
			active.add(estimator);
		}
	}

	/** The relay mirrors the estimator's positions instead of the unit taking them. */
	@Override
	public synchronized void replace(PositionEstimator current, PositionRelay relay) {
		if (current == null) {
			return;
		}
		active.remove(current);
		current.accepts(relay);
	}

	@Override
	public synchronized void remove(PositionEstimator estimator) {
		active.remove(estimator);
	}

	@Override
	public synchronized void clear() {
		active.clear();
		reset();
	}

	@Override
	public PositionUpdater getState() {
		return updater;
	}

	@Override
	public boolean doInitialize() {
		if (instance == null) {
			instance = this;
		}
		updater = new PositionUpdater(this, session, position, LocationRing.getSite(), new ArrayList<FixListener>());
		watchdog = new LocatorWatchdog(this);
		watchdogThread = new WatchdogThread(this);
		updateThread = new NavigatorUpdateThread(this);
		provider = updateThread;
		return true;
	}

	@Override
	public boolean doStart() {
		updater.startUpdates();
		watchdog.stopRequested = false;
		watchdog.start();
		watchdogThread.start();
		return true;
	}

	@Override
	public void doStop() {
		watchdog.stopRequested = true;
		WatchdogThread.setStopped(watchdogThread, true);
		watchdog.interrupt();
		watchdogThread.interrupt();
		updater.stopUpdates();
	}
}
