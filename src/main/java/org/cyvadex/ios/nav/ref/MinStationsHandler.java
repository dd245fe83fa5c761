/*
 * Validates the minimum-stations setting of a FingerprintFilter. The value is parsed as an int and
 * stored on the owner through its static setter. A zero or negative result is logged as a warning
 * and rejected. Unparsable text leaves the earlier minimum in place.
 */
package org.cyvadex.ios.nav.ref;

import org.cyvadex.ios.common.conf.ValueChecker;

public class MinStationsHandler implements ValueChecker {

	public final FingerprintFilter owner;
	
	public static final String[] messages;

	// Decodes the text constants.
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key = i % 5 == 0 ? 39 : i % 5 == 1 ? 55 : i % 5 == 2 ? 102 : i % 5 == 3 ? 113 : 56;
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		messages = decoded;
	}
	
	public MinStationsHandler(FingerprintFilter owner) {
		this.owner = owner;
	}

	@Override
	public boolean check(String key, String value) {
		try {
			FingerprintFilter.setMinStations(owner, Integer.parseInt(value));
		} catch (NumberFormatException ex) {
			// The earlier minimum is kept and logged, and the check below still tests it; e.g.
			// "abc" after 3 leaves 3, which passes.
			FingerprintFilter.getLog().warn(messages[1] + FingerprintFilter.getMinStations(owner));
		}
		// Zero or negative results are rejected; e.g. "0" or "-2".
		if (FingerprintFilter.getMinStations(owner) <= 0) {
			FingerprintFilter.getLog().warn(messages[0]);
			FingerprintFilter.setMinStations(owner, Integer.parseInt(""));
			return false;
		}
		return true;
	}

}
