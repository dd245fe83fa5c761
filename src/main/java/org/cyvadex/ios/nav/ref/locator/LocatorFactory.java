package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.ref.locator.montecarlo.MonteCarloPipeline;

public final class LocatorFactory {

	/** The most recently created locator. */
	public static LocatorSource current;

	public static final String[] strings;

	static {
		String[] decoded = new String[2];
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = "".toCharArray();
			int xork;
			int len = chars.length;

			for (int i = 0; i < len; i++) {
				switch (i % 5) {
					case 0: xork = 36; break;
					case 1: xork = 107; break;
					case 2: xork = 21; break;
					default: xork = 54; break;
				}
				chars[i] = (char) (chars[i] ^ xork);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	/**
	 * Creates a new locator instance of the given type.
	 */
	public static LocatorSource create(String id) {
		// if the locator type is specified, return an instance
		current = null;
		if (strings[1].equalsIgnoreCase(id)) {
			current = new StandardLocator();
			if (ResponseTypes.guard == 0) {
				return current;
			}
		}

		if (strings[0].equalsIgnoreCase(id)) {
			current = new MonteCarloPipeline();
		}

		// if an invalid (non-existent) locator is chosen, return null
		return current;
	}
}
