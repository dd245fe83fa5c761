package org.cyvadex.ios.nav.dev;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Base of a scanning device whose MAC addresses and signal table come from the configuration: its listeners
 * ({@link MacListListener}, {@link MacListHandler}, {@link ThresholdCalibrator}, ...) keep the lists here and apply
 * them to the device through {@link #setMacs} and {@link #setRssiTable}.
 */
public abstract class MacScanController extends AbstractService {

	public final Logger log = Logger.getLogger(getClass());
	/** Set when the controller wrote the MAC list into the configuration itself. */
	public boolean skipNext;
	public String macList;
	public HashMap<Long, Long> macMap;
	public boolean useDefaultList;
	public double baseLevel;
	public float[] levels;
	public long[] selection;
	public boolean paused;
	public boolean debug;

	/** The MAC addresses the device keeps. */
	public abstract void setMacs(long[] macs);

	/** The signal level table, indexed by the negated measured level. */
	public abstract void setRssiTable(float[] rssiTable);

	/** Applies the MAC addresses and the signal table to the device. */
	public void apply(long[] macs) {
		selection = macs;
		setMacs(macs);
		if (levels != null) {
			setRssiTable(levels);
		}
	}

	/** Applies the MAC addresses unless the controller is paused. */
	public void applyMacs(long[] macs) {
		if (paused) {
			selection = macs;
		} else {
			apply(macs);
		}
	}

	/** @param list the list as text, or its MAC addresses, or null */
	public static void setMacList(MacScanController controller, Object list) {
		if (list instanceof long[]) {
			final StringBuilder text = new StringBuilder();
			for (final long mac : (long[]) list) {
				text.append(text.length() == 0 ? "" : ",").append(Long.toHexString(mac));
			}
			controller.macList = text.toString();
		} else {
			controller.macList = (String) list;
		}
	}

	public static String getMacList(MacScanController controller) {
		return controller.macList;
	}

	public static HashMap<Long, Long> getMacMap(MacScanController controller) {
		return controller.macMap;
	}

	public static void setMacMap(MacScanController controller, HashMap<Long, Long> map) {
		controller.macMap = map;
	}

	/** The MAC addresses the lists are kept to (all when null). */
	public static HashMap<Long, Long> getKnownMacs(MacScanController controller) {
		return controller.macMap;
	}

	public static boolean isUseDefaultList(MacScanController controller) {
		return controller.useDefaultList;
	}

	public static void setUseDefaultList(MacScanController controller, boolean value) {
		controller.useDefaultList = value;
	}

	public static double getBaseLevel(MacScanController controller) {
		return controller.baseLevel;
	}

	public static void setBaseLevel(MacScanController controller, double level) {
		controller.baseLevel = level;
	}

	public static double getReferenceLevel(MacScanController controller) {
		return controller.baseLevel;
	}

	public static void setLevels(MacScanController controller, float[] levels) {
		controller.levels = levels;
	}

	public static long[] getSelection(MacScanController controller) {
		return controller.selection;
	}

	public static boolean isPaused(MacScanController controller) {
		return controller.paused;
	}

	public static void setDebug(MacScanController controller, boolean debug) {
		controller.debug = debug;
	}
}
