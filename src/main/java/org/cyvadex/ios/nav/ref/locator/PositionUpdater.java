/*
 * Thread that publishes the latest position estimate for one owner record to its FixListeners at a
 * configurable poll interval. Estimates arrive through setPosition or publish(update).
 * computePosition copies the latest estimate and marks it invalid when it is older than maxAge,
 * already invalid, or the updater is held. When the only listener is a PositionRelay, publishing
 * goes straight to it; otherwise each listener is called in turn. startUpdates starts the loop,
 * stopUpdates ends it and waits, and reconfigure swaps owner, listeners and site.
 */
package org.cyvadex.ios.nav.ref.locator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;

public final class PositionUpdater extends Thread {

	public static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("")
	};

	public static final Logger log = Logger.getLogger(PositionUpdater.class);
	/** Opaque flag the watchdogs read; zero. */
	public static int guard;
	
	/**
	 * Cached result of updateSingleTarget, recomputed whenever the listener list is replaced.
	 */
	public boolean singleSource;
	public boolean running;
	public boolean held;
	public boolean stopped = true;
	/**
	 * Starts true, so before any estimate arrives the site-only position is published as invalid.
	 */
	public boolean stale = true;
	public boolean changed;
	public boolean recording = false;
	public PositionEstimator source;
	public Position3D position;
	public Position3D sitePosition;
	public TypedRecord owner;
	public List<FixListener> listeners = new ArrayList<>();
	public PositionRecorder recorder;
	public PositionRelay singleTarget;
	
	public boolean forceUpdate;
	/**
	 * Zero until the registered checker sets it; with maxAge 0 any estimate stamped before the
	 * current millisecond counts as stale.
	 */
	public long maxAge;
	public long pollInterval;
	public long lastCheck;
	/**
	 * Stays -1 unless recording is enabled.
	 */
	public long recordInterval = -1;
	
	public PositionUpdater(PositionEstimator source, TypedRecord owner, Position3D position, Site site, List<FixListener> listeners) {
		// STRINGS[7] names the thread.
		super(STRINGS[7]);
		this.source = source;
		this.position = position;
		this.owner = owner;
		if (listeners != null) {
			this.listeners.addAll(listeners);
		}
		this.singleSource = updateSingleTarget();
		// Boolean.valueOf yields true only for the text "true" in any letter case.
		this.recording = Boolean.valueOf(ConfigManager.store.getOrDefault(STRINGS[8], Keys.FALSE_TEXT));
		if (this.recording) {
			// A non-numeric interval throws NumberFormatException out of the constructor.
			this.recordInterval = Long.parseLong(ConfigManager.store.getOrDefault(STRINGS[6], STRINGS[4]));
			this.recorder = new PositionRecorder(this);
		}
		// These checkers parse the setting text into pollInterval and maxAge; a non-numeric value
		// throws from check.
		ConfigManager.store.putChecked(STRINGS[5], STRINGS[11], new ValueChecker() {
			@Override
			public boolean check(String key, String v) {
				pollInterval = Long.parseLong(v);
				return true;
			}
		});
		ConfigManager.store.putChecked(STRINGS[10], STRINGS[9], new ValueChecker() {
			@Override
			public boolean check(String key, String v) {
				maxAge = Long.parseLong(v);
				return true;
			}
		});
		this.sitePosition = new Position3D(site);
	}

	public static void setPollInterval(PositionUpdater updater, long interval) { updater.pollInterval = interval; }
	public static long getMaxAge(PositionUpdater updater) { return updater.maxAge; }
	public static void setMaxAge(PositionUpdater updater, long maxAge) { updater.maxAge = maxAge; }
	public static boolean isRecording(PositionUpdater updater) { return updater.recording; }
	public static long getRecordInterval(PositionUpdater updater) { return updater.recordInterval; }

	// Decodes an encoded text constant.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mod = i % 5;
			chars[i] = (char) (chars[i] ^ (mod == 0 ? 8 : mod == 1 ? 115 : mod == 2 ? 60 : mod == 3 ? 49 : 12));
		}
		return new String(chars).intern();
	}

	private boolean updateSingleTarget() {
		// Example: a single PositionRelay enables the direct path, but a relay plus any other
		// listener, or no listeners, disables it.
		if (listeners.size() != 1 || !((listeners.get(0)) instanceof PositionRelay)) {
			singleTarget = null;
			return false;
		}
		singleTarget = (PositionRelay) listeners.get(0);
		return true;
	}

	public void reconfigure(TypedRecord target, Position3D currentPosition, Site site, List<FixListener> listeners) {
		this.position = currentPosition;
		// The list is cleared, refilled and re-checked under one lock, so the other synchronized
		// list methods never see it half replaced.
		synchronized (this.listeners) {
			this.listeners.clear();
			if (listeners != null) {
				this.listeners.addAll(listeners);
			}
			singleSource = updateSingleTarget();
		}
		this.owner = target;
		this.changed = false;
		this.held = false;
		// On the same site the current position is kept as the site fallback but marked invalid;
		// on a new site or with no position, a fresh site position is built.
		if (this.position == null || this.position.site != site) {
			this.sitePosition = new Position3D(site);
		} else {
			this.sitePosition = new Position3D(this.position);
			this.sitePosition.valid = false;
		}
	}

	public void setPosition(Position3D estimate) {
		if (estimate != null) {
			position = estimate;
		}
	}

	public void setForceUpdate(boolean value) {
		this.forceUpdate = value;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Null listeners are refused with false.
	 */
	public boolean addListener(FixListener listener) {
		if (listener != null) {
			synchronized (this.listeners) {
				return listeners.add(listener);
			}
		}
		return false;
	}
	
	public void hold() {
		this.held = true;
	}

	public boolean removeListener(FixListener listener) {
		if (listener != null) {
			synchronized (this.listeners) {
				return listeners.remove(listener);
			}
		}
		return false;
	}

	public void release() {
		this.held = false;
	}

	/**
	 * Returns a copy, so callers can iterate while listeners change.
	 */
	public List<FixListener> getListeners() {
		synchronized (this.listeners) {
			return new ArrayList<>(listeners);
		}
	}
	
	public void startUpdates() {
		stopped = false;
		// The running flag keeps start from being called on an already started thread, which would
		// throw IllegalThreadStateException.
		if (!running) {
			this.start();
		}
		running = true;
	}

	public void stopUpdates() {
		this.stopped = true;
		// join blocks until run leaves its loop.
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			log.debug(STRINGS[0], e);
		}
		this.running = false;
	}

	public Position3D computePosition() {
		Position3D current;
		if (this.position == null) {
			current = new Position3D(this.sitePosition);
		} else {
			lastCheck = System.currentTimeMillis();
			// Example: timestamp 10000, maxAge 5000 and now 16000 give 15000 < 16000, so the copy
			// is stale. When position is null, stale keeps its previous value.
			this.stale = this.position.timestamp + this.maxAge < lastCheck;
			current = new Position3D(this.position);
		}
		if (stale || !current.valid) {
			current.valid = false;
			// Invalid positions are recorded only on the multi-listener path.
			if (recording && !singleSource) {
				this.recorder.record(current);
			}
		} else {
			current.valid = true;
		}
		// Holding overrides everything else and always publishes invalid.
		if (this.held) {
			current.valid = false;
		}
		return current;
	}
	
	/** Publishes the given position. */
	public void publish(Position3D update) {
		setPosition(update);
		publish();
	}

	public void publish() {
		Position3D current = computePosition();
		if (this.singleSource) {
			// When there is no estimate, the relay gets sitePosition itself rather than the
			// computed copy.
			this.singleTarget.updatePosition(this.owner, this.position == null ? this.sitePosition : new Position3D(current));
		} else {
			if (log.isTraceEnabled()) {
				log.trace(new StringBuilder(STRINGS[1]).append(this.position).toString());
				log.trace(new StringBuilder(STRINGS[3]).append(current).toString());
			}
			for(int i = 0; i < listeners.size(); i++) {
				try {
					// Each call is guarded separately, so one failing listener does not stop the
					// rest.
					listeners.get(i).updatePosition(owner, current);
				} catch(Exception e) {
					log.error(STRINGS[2], e);
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void run() {
		boolean updated = false;
		while (!stopped) {
			if (position == null) {
				Position3D estimate = source.getPosition2();
				// A site fallback from the source is adopted only if it names a real site, not the
				// default.
				if (estimate != null && estimate.site != Site.defaultSite()) {
					sitePosition = estimate;
				}
				publish();
				continue;
			}
			if (position.site == Site.defaultSite()) {
				// An estimate on the default site is replaced by the site fallback before
				// publishing.
				position = sitePosition;
			}
			// an invalid position is published once unless updates are forced
			if (forceUpdate) {
				publish();
				// Resetting the flag lets the next invalid position be published once after
				// forcing is switched off.
				updated = false;
			} else if (!updated && !position.valid) {
				updated = true;
				publish();
			}
			ThreadUtil.sleep(pollInterval);
		}
		// Cleared here as well as in stopUpdates, so isRunning turns false once the loop exits.
		running = false;
	}
}
