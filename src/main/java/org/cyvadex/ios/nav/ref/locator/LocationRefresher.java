/*
 * Keeps a target position estimator fed from a source estimator, running as a timed worker and as
 * a location listener. setConnections must run first. It computes the poll interval from
 * configuration and resolves both estimators through primary.getSensor. When a configuration flag
 * is set, it uses the target as its own source and registers with the NavigationEngine, so each
 * onLocation callback triggers refreshOnce. refreshOnce does the transfer, and isReady, isPaused
 * and refreshBatch call it, waiting between calls while primary is not ready.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.app.nav.LocationListener;
import org.app.nav.NavigationEngine;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.Position2D;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;

public class LocationRefresher extends TimedWorker
implements LocationListener {

	public static final String[] strings;
	public static final Logger thisLog;

	/**
	 * Until setConnections runs, both estimators are null, so refreshOnce only sets the mode, and
	 * the interval stays at 3000 ms.
	 */
	public LocationRefresher() {
		target = null;
		pollInterval = 3000L;
		source = null;
	}

	/**
	 * Feeds the position of the source sensor into the target sensor.
	 */
	private boolean refreshOnce() {
		// Every path returns true. When primary is already ready it returns without touching
		// either estimator or the mode.
		if (target != null && source != null) {
			if (primary.isReady()) {
				return true;
			}
			// With no target position yet, the source's own position is marked valid and applied,
			// and the target is added to secondary only if the update yields a valid position.
			if (target.getPosition2() == null) {
				Position2D last;
				if (source.getPosition2() != null) {
					Position3D newPos = source.getPosition2();
					if (newPos != null) {
						newPos.valid = true;
					}
					last = target.updateWith(newPos);
				} else {
					last = target.updateWith(source.averageOf((Object[]) null));
				}
				if (last != null && last.valid) {
					secondary.add(target);
				}
			} else {
				target.updateWith(source.averageOf((Object[]) null));
			}
		}
		// Also reached when either estimator is null.
		primary.setMode((short) 3);
		return true;
	}

	private boolean refreshBatch() {
		// The property named by strings[9] holds strings[8] while the six refreshes run and
		// strings[7] afterwards.
		ConfigManager.store.putProperty(strings[9], strings[8]);
		boolean updated = false;
		// Waits half the poll interval after each refresh while primary is not ready; e.g. 3000 ms
		// gives up to six waits of 1500 ms, 9000 ms in all.
		for (int i = 0; i < 6; i++) {
			updated = refreshOnce();
			if (!primary.isReady()) {
				runAndWait(pollInterval / 2L);
			}
		}
		ConfigManager.store.putProperty(strings[9], strings[7]);
		return updated;
	}

	@Override
	public void stopWorker() {
		super.stopWorker();
	}

	@Override
	public void onLocation(TypedRecord e, Location s) {
		refreshOnce();
	}

	@Override
	public void setConnections(PositionSource p, LocationHost iniService) {
		super.setConnections(p, iniService);
		secondary.start();
		pollInterval = Long.parseLong(ConfigManager.store.getOrDefault(strings[0], strings[6]));
		// Interval = base × factor / 1000 with integer division; e.g. base 3000 and factor 500
		// give 1500 ms.
		pollInterval = pollInterval * Long.parseLong(ConfigManager.store.getOrDefault(strings[3], strings[2])) / 1000L;
		target = primary.getSensor(strings[4]);
		if (target != null && !target.isInitialized()) {
			target.initialize();
		}
		// When the flag is true, the target doubles as source and updates arrive through
		// onLocation; the method returns early even if no NavigationEngine is registered.
		if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[1], Keys.FALSE_TEXT))) {
			source = target;
			NavigationEngine navService = (NavigationEngine) RegistryHub.find(NavigationEngine.class);
			if (navService == null) {
				return;
			}
			navService.addTrack(this);
			return;
		}
		source = primary.getSensor(strings[5]);
		if (source != null && !source.isInitialized()) {
			source.initialize();
		}
	}

	@Override
	public synchronized boolean isReady() {
		boolean updated = refreshOnce();
		// With a target position it waits four intervals, and only if the measured elapsed time
		// exceeds 60000 ms does it run a batch.
		if (target.getPosition2() != null) {
			long start = System.currentTimeMillis();
			if (!primary.isReady()) {
				runAndWait(pollInterval * 4L);
			}
			if (System.currentTimeMillis() - start <= 60000L) {
				return updated;
			}
			// waited longer than a minute: run a batch of refreshes
			refreshBatch();
			return updated;
		}
		if (!primary.isReady()) {
			runAndWait(pollInterval);
		}
		return updated;
	}

	@Override
	public boolean isPaused() {
		return refreshOnce();
	}

	public PositionEstimator target;
	public PositionEstimator source;
	public long pollInterval;

	static {
		// decodes the obfuscated string table
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				// Each character is XORed with a key chosen by its position modulo 5.
				int slot = pos % 5;
				chars[pos] = (char) ((slot == 0 ? 111 : slot == 1 ? 72 : slot == 2 ? 48 : slot == 3 ? 74 : 42) ^ chars[pos]);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		thisLog = Logger.getLogger(LocationRefresher.class);
	}
}
