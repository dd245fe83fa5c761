/*
 * Tracks whether incoming locations are valid and records when that status last changed.
 * doInitialize looks up the NavStore and NavigationEngine, links itself under a configured point
 * and installs an interval config listener. STARTED and STOPPED binding events then add or remove
 * it as a location track. Each onLocation maps the location to one of two status strings.
 * updateStatus, guarded by the shared statusLock, interrupts the TimedConfigSaver worker when the
 * status equals the configured one and otherwise makes sure a worker is running. doShutdown undoes
 * the registration and clears the status.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Binding;
import org.cyvadex.ios.common.BindingHandler;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.ServiceState;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.app.nav.LocationListener;
import org.app.nav.NavigationEngine;
import org.app.nav.NavStore;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.LocationUtils;

public class LocationStatusTracker extends AbstractService implements LocationListener , BindingHandler {

	public static final String[] strings;
	public static final Logger thisLog;
	public static final Object statusLock;

	public LocationStatusTracker() {
		// The worker is created here but not started; updateStatus starts one only when needed.
		worker = new TimedConfigSaver(this);
		locationStatus = "";
	}

	@Override
	public final void handle(Binding e) {
		// Only STARTED and STOPPED tags act and other tags are ignored. locationManager must
		// already be set by doInitialize.
		if(e.getTag() == ServiceState.STARTED) {
			if(thisLog.isTraceEnabled()) {
				thisLog.trace(strings[9] + e);
			}
			locationManager.addTrack(this);
			return;
		}
		if(e.getTag() == ServiceState.STOPPED) {
			if(thisLog.isTraceEnabled()) {
				thisLog.trace(strings[9] + e);
			}
			locationManager.removeTrack(this);
		}
	}

	/**
	 * Returns the time of the last status change, initialization or shutdown.
	 */
	public static long handle(LocationStatusTracker tracker) {
		return tracker.lastUpdateTime;
	}

	public static Object getLock() {
		return statusLock;
	}

	public static Logger getLog() {
		return thisLog;
	}

	@Override
	public final void onLocation(TypedRecord source, Location a) {
		// A null location leaves the status and timestamp unchanged.
		if(a != null) {
			if(LocationUtils.isValid(a)) {
				updateStatus(strings[1]);
				return;
			}
			updateStatus(strings[0]);
		}
	}

	/**
	 *
	 * @param st status
	 */
	private void updateStatus(String st) {
		synchronized(statusLock) {
			// The timestamp moves only on an actual change, so repeated equal statuses keep the
			// earlier time.
			if(!locationStatus.equals(st)) {
				lastUpdateTime = System.currentTimeMillis();
				locationStatus = st;
			}
			if(st.equals(configuredStatus)) {
				worker.interrupt();
				return;
			}
			// A finished worker is not restarted but replaced by a fresh TimedConfigSaver. Holding
			// statusLock keeps two callers from both starting one.
			if(!worker.isAlive()) {
				worker = new TimedConfigSaver(this);
				worker.start();
			}
		}
	}

	@Override
	public final boolean doInitialize() {
		ConfigManager.store.putChecked(strings[4], strings[6], new IntervalConfigListener(this));
		// When nothing is configured, the configured status defaults to the current status.
		configuredStatus = ConfigManager.store.getOrDefault(strings[5], locationStatus);
		lastUpdateTime = System.currentTimeMillis();
		registry = (NavStore) RegistryHub.find(NavStore.class);
		// Without a NavStore, initialization fails before the NavigationEngine is even looked up.
		if(registry == null) {
			thisLog.error(strings[8]);
			return false;
		}
		locationManager = (NavigationEngine) RegistryHub.find(NavigationEngine.class);
		if(locationManager != null) {
			String point = ConfigManager.store.getOrDefault(strings[2], strings[3]);
			registry.addLink(this, point);
			return true;
		}
		thisLog.error(strings[7]);
		return false;
	}

	@Override
	public final void doShutdown() {
		NavigationEngine locationManager = this.locationManager;
		if(locationManager != null) {
			locationManager.removeTrack(this);
		}

		if(registry != null) {
			// Uses the same key and default as doInitialize so the same link is removed.
			String point = ConfigManager.store.getOrDefault(strings[2], strings[3]);
			registry.removeLink(this, point);
		}

		lastUpdateTime = System.currentTimeMillis();

		worker.interrupt();

		locationStatus = "";
	}

	public static void setTimeoutMs(LocationStatusTracker tracker, long l) {
		tracker.timeoutMs = l;
	}

	public static void setConfiguredStatus(LocationStatusTracker tracker, String st) {
		tracker.configuredStatus = st;
	}

	public static long getTimeoutMs(LocationStatusTracker tracker) {
		return tracker.timeoutMs;
	}

	public static String getStatus(LocationStatusTracker tracker) {
		return tracker.locationStatus;
	}

	public NavigationEngine locationManager;
	public NavStore registry;
	public long timeoutMs;
	public long lastUpdateTime;
	public String configuredStatus;
	public TimedConfigSaver worker;
	public String locationStatus;

	static {
		// decodes the obfuscated string table
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int slot = pos % 5;
				chars[pos] = (char) ((slot == 0 ? 36 : slot == 1 ? 56 : slot == 2 ? 91 : slot == 3 ? 65 : 121) ^ chars[pos]);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		thisLog = Logger.getLogger(LocationStatusTracker.class);
		statusLock = new Object();
	}
}
