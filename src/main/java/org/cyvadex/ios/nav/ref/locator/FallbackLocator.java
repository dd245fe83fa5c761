/*
 * Forwards position callbacks to one of two listeners and lets a configuration setting switch
 * between them. The two-argument constructor starts on the primary and registers a ConfigHandler
 * with the shared configuration store. check picks the primary when the value matches
 * defaultValue, ignoring case, and picks the secondary otherwise. The no-argument constructor
 * leaves all listeners null, so callbacks are dropped until active is set.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.nav.pos.Position3D;

public class FallbackLocator implements LocatorListener, ValueChecker {

	/**
	 * Entry 0 separates key and value in the log line, and entries 1 and 2 are the first arguments
	 * passed to putChecked.
	 */
	public static final String[] STRINGS = {
			decode(""), decode(""), decode("")
	};

	public static final Logger log = Logger.getLogger(FallbackLocator.class);

	public String key = "";
	public String defaultValue = "";
	public LocatorListener primary;
	public LocatorListener secondary;
	public LocatorListener active;
	/**
	 * Registered in its text form, "1" by default.
	 */
	public int index = 1;

	public FallbackLocator() {
	}

	public static String getKey(FallbackLocator l) { return l.key; }
	public static void setKey(FallbackLocator l, String key) { l.key = key; }
	public static String getDefaultValue(FallbackLocator l) { return l.defaultValue; }
	public static void setDefaultValue(FallbackLocator l, String value) { l.defaultValue = value; }
	public static int getIndex(FallbackLocator l) { return l.index; }
	public static void setIndex(FallbackLocator l, int index) { l.index = index; }
	public static LocatorListener getPrimary(FallbackLocator l) { return l.primary; }
	public static LocatorListener getSecondary(FallbackLocator l) { return l.secondary; }
	public static void setActive(FallbackLocator l, LocatorListener active) { l.active = active; }

	public FallbackLocator(LocatorListener primary, LocatorListener secondary) {
		this.primary = primary;
		this.secondary = secondary;
		this.active = this.primary;
		// One handler object serves both registrations.
		ConfigHandler l = new ConfigHandler(this);
		ConfigManager.store.putChecked(STRINGS[2], this.key, l);
		ConfigManager.store.putChecked(STRINGS[1], Integer.toString(index) , l);
	}

	// Decodes an encoded text constant.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mod = i % 5;
			chars[i] = (char) (chars[i] ^ (mod == 0 ? 101 : mod == 1 ? 39 : mod == 2 ? 99 : mod == 3 ? 119 : 12));
		}
		return new String(chars).intern();
	}

	@Override
	public final void onPosition(
			SampleCollection<? extends Position3D> positions, LocatorEvent e) {
		// Reading the field once means the null test and the call use the same listener even if
		// check swaps it in between.
		LocatorListener active = this.active;
		if (active != null)
			active.onPosition(positions, e);
	}

	@Override
	public final boolean check(String key, String v) {
		log.info(key + STRINGS[0] + v);
		// With defaultValue "primary", the values "PRIMARY" and "Primary" select the primary, and
		// any other value, including an empty one, selects the secondary.
		if (defaultValue.equalsIgnoreCase(v)) {
			active = primary;
		} else {
			active = secondary;
		}
		return true;
	}
}
