/*
 * Handles two config keys for a FallbackLocator. One carries a key and a default value joined by a
 * separator; both are stored on the target and the pair is registered again with ConfigManager,
 * with the target as checker. The other carries an integer that selects whether the target's
 * primary or secondary source becomes active. With the debug flag off, handled keys return true
 * and any other key returns false.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

public class ConfigHandler implements ValueChecker {


	/**
	 * Holds the two key names that check compares case-insensitively, and the separator that check
	 * passes to split.
	 */
	public static final String[] strings;

	public final FallbackLocator target;

	static {
		String[] decoded = new String[3];
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = "".toCharArray();
			int xork;
			int len = chars.length;

			for (int i = 0; i < len; i++) {
				switch (i % 5) {
					case 0: xork = 72; break;
					case 1: xork = 106; break;
					case 2: xork = 57; break;
					case 3: xork = 62; break;
					default: xork = 108; break;
				}
				chars[i] = (char) (chars[i] ^ xork);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	public ConfigHandler(FallbackLocator target) {
		this.target = target;
	}

	@Override
	public boolean check(String key, String value) {
		boolean debug = AbstractSensorLocator.debugFlag;
		// the value holds a key and its default value
		if (key.equalsIgnoreCase(strings[2])) {
			// split takes a regular expression with a limit of 2, so only the first separator
			// divides the value and later ones stay in the default part. A value with no separator
			// gives one part and is accepted with nothing changed.
			String[] mapChange = value.split(strings[1], 2);
			if (mapChange == null || mapChange.length != 2) {
				return true;
			}
			FallbackLocator.setKey(target, mapChange[0].trim());
			FallbackLocator.setDefaultValue(target, mapChange[1].trim());
			ConfigManager.store.updateChecked(FallbackLocator.getKey(target), FallbackLocator.getDefaultValue(target), target);
			if (!debug) {
				return true;
			}
		}

		if (key.equalsIgnoreCase(strings[0])) {
			// Integer.parseInt throws NumberFormatException on a non-integer value before the
			// active source changes.
			FallbackLocator.setIndex(target, Integer.parseInt(value));
			// Index 1 selects the primary source; with the debug flag off, every other index falls
			// through to the secondary.
			if (FallbackLocator.getIndex(target) == 1) {
				FallbackLocator.setActive(target, FallbackLocator.getPrimary(target));
				if (!debug) {
					return true;
				}
			}
			FallbackLocator.setActive(target, FallbackLocator.getSecondary(target));
			if (!debug) {
				return true;
			}
		}

		return false;
	}
}
