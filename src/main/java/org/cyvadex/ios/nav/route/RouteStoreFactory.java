/*
 * Maps a config value to a route store. Only a value equal to the constant gives a new
 * RouteStoreImpl, so each match creates a fresh instance, and any other value, including null,
 * gives null.
 */
package org.cyvadex.ios.nav.route;

public abstract class RouteStoreFactory {

	public static RouteStore createStore(String key) {
		RouteStore service = null;
		
		if (strings.equals(key)) {
			service = new RouteStoreImpl();
		}
		
		return service;
	}
	
	public static final String strings;

	// decodes the string constant
	static {
		final char[] key = new char[] {98, 72, 101, 114, 26 };
		char[] buffer = "".toCharArray();
		for (int i = 0, len = buffer.length; len > i; i++) {
			buffer[i] = (char) (buffer[i] ^ key[i % 5]);
		}
		strings = new String(buffer).intern();
	}
}
