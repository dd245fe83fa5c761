package org.cyvadex.ios.nav.ref.locator;

import java.util.ArrayList;
import java.util.List;

import org.app.nav.PositionListener;
import org.app.nav.FixListener;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.cyvadex.ios.nav.model.LocationRing;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.pos.Profile;

/**
 * Base of the locators that run their own loop: a thread that refreshes the position each update interval, an
 * updater that publishes it to the fix listeners, and the device listeners it is handed to each cycle. Starting the
 * locator starts tracking, stopping it stops tracking.
 */
public abstract class LocatorBase extends RefCountedStartable implements PositionProvider, PositionEstimator {

	public long id = -1;
	public long locatorId = -1;
	public TypedRecord handle;
	public TypedRecord engineHandle;
	/** Attribute under which the locator marks its positions (named by the locator's class). */
	public Profile attributeKey;
	public Position3D position;
	public Position3D currentPosition;
	public Position3D defaultPosition;
	public Position3D sitePosition;
	public PositionEstimator source;
	public PositionUpdater updater;
	public long timeoutMs = 1000L;
	public long updateInterval = 1000L;
	public volatile boolean stopped = true;
	public Thread loop;
	/** The device listeners, told of the position each cycle. */
	public final List<Object> listeners = new ArrayList<Object>();
	/** The fix listeners, given to the updater. */
	public List<FixListener> fixList = new ArrayList<FixListener>();

	@Override
	public TypedRecord getKey() {
		return handle != null ? handle : engineHandle;
	}

	@Override
	public boolean accepts(FixListener listener) {
		if (updater != null) {
			return updater.addListener(listener);
		}
		return fixList.add(listener);
	}

	@Override
	public void register(FixListener listener) {
		if (updater != null) {
			updater.removeListener(listener);
		}
		fixList.remove(listener);
	}

	@Override
	public Position3D getPosition() {
		return position;
	}

	@Override
	public Position3D getPosition2() {
		return position;
	}

	public Position3D getCurrentPosition() {
		return currentPosition;
	}

	/** Hands a fix to the locator; returns what the locator made of it. */
	public Position3D resolve(Position3D fix) {
		position = fix;
		return fix;
	}

	public void updatePosition(Position3D fix) {
		resolve(fix);
	}

	@Override
	public Position3D updateWith(Position3D fix) {
		return resolve(fix);
	}

	@Override
	public Position3D averageOf(Object[] conditions) {
		return requestPosition();
	}

	public Position3D requestPosition() {
		return getPosition();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getListeners() {
		return new ArrayList(listeners);
	}

	@SuppressWarnings("rawtypes")
	public void setListeners(List devices) {
		listeners.clear();
		if (devices != null) {
			listeners.addAll(devices);
		}
	}

	@SuppressWarnings("unchecked")
	public List<PositionListener> getDevices() {
		return getListeners();
	}

	public void setDevices(List<PositionListener> devices) {
		setListeners(devices);
	}

	/** Tells every device listener of the position. */
	public void notifyListeners(Position3D update) {
		if (update == null) {
			return;
		}
		for (Object listener : getListeners()) {
			if (listener instanceof PositionListener) {
				((PositionListener) listener).updatePosition(getKey(), update);
			} else if (listener instanceof FixListener) {
				((FixListener) listener).updatePosition(getKey(), update);
			}
		}
	}

	public List<FixListener> getFixList() {
		return updater != null ? updater.getListeners() : new ArrayList<FixListener>(fixList);
	}

	public void applyFixes(List<FixListener> fixes) {
		fixList = new ArrayList<FixListener>(fixes);
		if (updater != null) {
			updater.reconfigure(getKey(), position, LocationRing.getSite(), fixList);
		}
	}

	@Override
	public void setFixes(List<FixListener> fixes) {
		applyFixes(fixes);
	}

	@Override
	public List<FixListener> getFixes() {
		return getFixList();
	}

	/** One cycle of the loop. */
	public void refresh() {
	}

	public void release() {
	}

	@Override
	public void reset() {
		restart();
	}

	@Override
	public void tryStart() {
		stopUpdates();
	}

	@Override
	public void stop2() {
	}

	public void restart() {
		stopTracking();
		startTracking();
	}

	public void stopUpdates() {
		if (updater != null) {
			updater.stopUpdates();
		}
	}

	/** Starts publishing the position to the fix listeners, and the loop. */
	public void startTracking() {
		stopTracking();
		updater = new PositionUpdater(this, getKey(), position, LocationRing.getSite(), getFixList());
		updater.startUpdates();
		startLoop();
	}

	public void stopTracking() {
		stopLoop();
		stopUpdates();
	}

	public synchronized void startLoop() {
		if (loop != null && loop.isAlive()) {
			return;
		}
		stopped = false;
		loop = new Thread(getClass().getSimpleName()) {
			public void run() {
				runLoop();
			}
		};
		loop.setDaemon(true);
		loop.start();
	}

	public void stopLoop() {
		stopped = true;
		Thread running = loop;
		if (running != null && running != Thread.currentThread()) {
			running.interrupt();
			try {
				running.join(timeoutMs + updateInterval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		loop = null;
	}

	public void runLoop() {
		runloop();
	}

	/** Refreshes the position and tells the device listeners, each update interval, until stopped. */
	public void runloop() {
		while (!stopped) {
			long start = System.currentTimeMillis();
			refresh();
			notifyListeners(getPosition());
			ThreadUtil.sleepRemaining(System.currentTimeMillis() - start, updateInterval);
		}
	}

	@Override
	public boolean doInitialize() {
		if (attributeKey == null) {
			attributeKey = AttributeRegistry.instance.attributeByName(getClass().getSimpleName());
		}
		if (defaultPosition == null) {
			defaultPosition = new Position3D(LocationRing.getSite());
		}
		return true;
	}

	@Override
	public boolean doStart() {
		startTracking();
		return true;
	}

	@Override
	public void doStop() {
		stopTracking();
	}
}
