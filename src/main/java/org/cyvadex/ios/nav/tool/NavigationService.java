/*
 * Runs a polling loop that turns new measurement packs from the positioner, together with INS
 * readings, into filter updates. Each filter result and its timestamp go to a throttled saver.
 * doInitialize must find the positioner in the registry, and it registers three config listeners
 * tied to this service. execute then builds the filter and saver from the window and step factor
 * and, on each pass, compares the latest scan with the last one processed. doShutdown unregisters
 * the listeners.
 */
package org.cyvadex.ios.nav.tool;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.common.startup.ThreadedStartable;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.INSData;
import org.cyvadex.ios.nav.dev.MeasurementPack;

public class NavigationService extends ThreadedStartable {
	public static final String[] strings;
	public org.cyvadex.ios.nav.dev.WifiPositioner deviceSource;
	public final Logger logger;
	/**
	 * Created lazily on first registration and keyed by config key; it holds what removeListeners
	 * must unregister.
	 */
	public Map<String, ValueChecker> listeners;
	public SampleFilter predictor;
	public ThrottledConfigSaver sender;
	/**
	 * Loop period in milliseconds; it also sets the first filter interval.
	 */
	public long period;
	public long window;
	public float stepFactor;

	// Decodes the string table.
	static {
		String[] decoded = new String[7];
		String encoded = "";
		int state = -1;
		int slot = 0;
		decode: do {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			while (length > position) {
				char original = chars[position];
				int keyIndex = position % 5;
				char xored = (char) (original ^ (keyIndex != 0 ? (keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 62 : 82 : 74 : 69) : 116));
				chars[position] = xored;
				position++;
			}
			String value = new String(chars).intern();
			switch (state) {
			case 0:
				decoded[slot] = value;
				encoded = "";
				state = 1;
				slot = 2;
				break;
			case 1:
				decoded[slot] = value;
				encoded = "";
				state = 2;
				slot = 3;
				break;
			case 2:
				decoded[slot] = value;
				encoded = "";
				state = 3;
				slot = 4;
				break;
			case 3:
				decoded[slot] = value;
				encoded = "";
				state = 4;
				slot = 5;
				break;
			case 4:
				decoded[slot] = value;
				encoded = "";
				state = 5;
				slot = 6;
				break;
			case 5:
				decoded[slot] = value;
				strings = decoded;
				break decode;
			default:
				decoded[slot] = value;
				encoded = "";
				state = 0;
				slot = 1;
				break;
			}
		} while (true);
	}

	/**
	 * Window and step factor get their defaults here and again at the start of execute.
	 */
	public NavigationService() {
		logger = Logger.getLogger(NavigationService.class);
		window = 3200l;
		stepFactor = 1066.66f;
	}

	public static Logger getLogger(NavigationService service) {
		return service.logger;
	}

	public static void setStepFactor(NavigationService service, float stepFactor) {
		service.stepFactor = stepFactor;
	}

	public static void setPeriod(NavigationService service, long period) {
		service.period = period;
	}

	/**
	 * Packs match when they are the same object, or when they have MAC arrays of equal, non-zero
	 * length whose MAC and RSSI values agree at every position. Two distinct empty scans never
	 * match, so an empty scan counts as new. A null on only one side ends in the caught
	 * NullPointerException and returns false, so the first pass, with no previous pack, is
	 * processed.
	 */
	private boolean sameScan(final MeasurementPack x1, final MeasurementPack x2) {
		final boolean disabled = AppConfig.disabled;
		if (x1 == x2) {
			return true;
		}
		try {
			if (x1.MAC.length != x2.MAC.length) {
				return false;
			}
			if (x1.MAC.length == 0 && x2.MAC.length == 0) {
				return false;
			}
			int index = 0;
			if (disabled || index < x1.MAC.length) {
				do {
					if (x1.MAC[index] != x2.MAC[index] || x1.RSSI[index] != x2.RSSI[index]) {
						return false;
					}
				} while (++index < x1.MAC.length);
			}
			if (!disabled) {
				return true;
			}
		} catch (NullPointerException e) {
		}
		return false;
	}

	public static long getWindow(NavigationService service) {
		return service.window;
	}

	public static void setWindow(NavigationService service, long window) {
		service.window = window;
	}

	public static float getStepFactor(NavigationService service) {
		return service.stepFactor;
	}

	@Override
	public void execute() {
		boolean disabled = AppConfig.disabled;
		// With no earlier INS timestamp, the first filter call uses twice the period as its
		// elapsed interval; e.g. a period of 500 ms gives 1000.
		long interval = period * 2l;
		// Values set through the static setters before this point are replaced by the defaults, so
		// the filter and saver always start from 3200 and 1066.66.
		window = 3200l;
		stepFactor = 1066.66f;
		predictor = new SampleFilter(this);
		predictor.setWindow(window, stepFactor);
		sender = new ThrottledConfigSaver(this, window);
		MeasurementPack measurementPack = null;
		Data insData = null;
		while (!stopped) {
			long startTime = System.currentTimeMillis();
			MeasurementPack latestPack = deviceSource.copyLastPack();
			while (true) {
				// An unchanged scan skips processing, and the outer loop polls again at once
				// without sleeping.
				if (sameScan(latestPack, measurementPack)) {
					break;
				}
				INSData latestInsData = deviceSource.getInsData();
				if (!disabled) {
					if (latestInsData != null) {
						int result = predictor.filter(latestInsData, interval);
						sender.update(result, latestInsData.getTimeStamp());
						if (insData != null) {
							// Later intervals are the gap between consecutive INS timestamps, so
							// the next filter call sees the real time elapsed.
							interval = latestInsData.getTimeStamp() - insData.getTimeStamp();
						}
						// Marks this scan as handled only after a successful filter step; a pass
						// without INS data leaves it unmarked and retries it.
						measurementPack = latestPack;
						insData = latestInsData;
						if (disabled) {
							logger.info(strings[0]);
						}
					} else {
						logger.info(strings[0]);
					}
					sleepRemaining(startTime, period);
					break;
				}
			}
		}
	}

	/**
	 * Sleeps out whatever is left of the period, never a negative time; e.g. period 500 with 120
	 * ms elapsed sleeps 380. An interrupt is logged at trace level and not re-raised.
	 */
	public void sleepRemaining(long startTime, long period) {
		long remaining = period - (System.currentTimeMillis() - startTime);
		try {
			Thread.sleep(Math.max(0l, remaining));
		} catch (InterruptedException e) {
			logger.trace(e.getStackTrace());
		}
	}

	/**
	 * Needs exactly two strings, a key and a second value passed with it to the config reader, and
	 * a non-null listener. A repeated key replaces the stored listener.
	 */
	public boolean registerListener(final String[] strings, final ValueChecker listener) {
		if (strings != null && strings.length == 2 && listener != null) {
			if (listeners == null) {
				listeners = new Hashtable<String, ValueChecker>();
			}
			listeners.put(strings[0], listener);
			ConfigManager.ConfigReader.addListener(strings[0], strings[1], listener);
			return true;
		}
		return false;
	}

	/**
	 * Removes every registered listener from the config reader, then clears the map so a later
	 * registration starts empty.
	 */
	public void removeListeners() {
		boolean disabled = AppConfig.disabled;
		if (listeners != null) {
			Iterator<String> iterator = listeners.keySet().iterator();
			if (disabled) {
				String key = iterator.next();
				ValueChecker listener = listeners.get(key);
				ConfigManager.ConfigReader.removeListener(key, listener);
			}
			while (true) {
				Object next;
				if (!iterator.hasNext()) {
					Map<String, ValueChecker> all = listeners;
					next = all;
					if (!disabled) {
						all.clear();
						return;
					}
				} else {
					next = iterator.next();
				}
				String key = (String) next;
				ValueChecker listener = listeners.get(key);
				ConfigManager.ConfigReader.removeListener(key, listener);
			}
		}
	}

	@Override
	public boolean doInitialize() {
		// Without a positioner in the registry, initialization fails and no listeners are
		// registered.
		deviceSource = (org.cyvadex.ios.nav.dev.WifiPositioner) org.cyvadex.ios.common.RegistryHub.find(org.cyvadex.ios.nav.dev.WifiPositioner.class);
		if (deviceSource == null) {
			return false;
		}
		registerListener(new String[] { strings[5], strings[1] }, new HalfLongSetter(this));
		registerListener(new String[] { strings[6], strings[4] }, new TimeOffsetSetter(this));
		registerListener(new String[] { strings[3], strings[2] }, new ScaleSettingHandler(this));
		return true;
	}

	@Override
	public void doShutdown() {
		removeListeners();
	}
}
