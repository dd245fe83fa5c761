/*
 * Builds route services from a config key. createDefaultService reads the key from the global
 * ConfigManager store under strings[1], with strings[0] as the default, and hands it to
 * createService, which maps the key to a service instance.
 */
package org.cyvadex.ios.nav.route;

import org.cyvadex.ios.common.conf.ConfigManager;

public abstract class RouteServiceFactory {

	public static RouteService createDefaultService() {
		return createService(ConfigManager.store.getOrDefault(strings[1], strings[0]));
	}
	
	/**
	 * Creates the service via the matching key.
	 */
	public static RouteService createService(String key) {
		RouteService result = null;
		
		// Only a key equal to strings[0] yields a new RouteStartup; any other key, including null,
		// leaves the result null.
		if (strings[0].equals(key)) {
			result = new RouteStartup();
		}
		
		return result;
	}
	
	public static final String[] strings;

	// decodes the string constants
	static {
		final String[] encoded = new String[] {"", "" };
		final char[] key = new char[] {38, 23, 26, 45, 36 };
		strings = new String[encoded.length];
		for (int idx = 0; idx < encoded.length; idx++) {
			char[] buffer = encoded[idx].toCharArray();
			for (int i = 0, len = buffer.length; len > i; i++) {
				// Each char is XORed with the five-value key, cycling through it by position
				// modulo 5.
				buffer[i] = (char) (buffer[i] ^ key[i % 5]);
			}
			strings[idx] = new String(buffer).intern();
		}
	}
}
