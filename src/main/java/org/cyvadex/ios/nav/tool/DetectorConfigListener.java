/*
 * Applies a changed detector setting. check matches the key case-insensitively against its five
 * CONFIG_KEYS entries, parses the value as a float, stores it through the matching
 * AccelStepDetector setter and resets the detector. It returns true for a matched key and false
 * for any other key, which leaves the detector unchanged.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Applies changed step detector parameters and resets the detector.
 *
 */
public class DetectorConfigListener implements ValueChecker {

	public static final String[] CONFIG_KEYS;

	// Decode the configuration keys
	static {
		final String[] encoded = { "", "", "", "", "" };
		final String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			final char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int mod = i % 5;
				chars[i] = (char) (chars[i] ^ (mod == 0 ? 3 : mod == 1 ? 9 : mod == 2 ? 8 : mod == 3 ? 111 : 61));
			}
			decoded[n] = new String(chars).intern();
		}
		CONFIG_KEYS = decoded;
	}

	public final AccelStepDetector detector;
	
	public DetectorConfigListener(AccelStepDetector det) {
		detector = det;
	}
	
	@Override
	public boolean check (String k, String v) {
		// Float.parseFloat throws NumberFormatException on a non-numeric value, and check doesn't
		// catch it, so neither the setter nor the reset runs.
		if (k.equalsIgnoreCase(CONFIG_KEYS[2])) {
			AccelStepDetector.setWindowScale(detector, Float.parseFloat(v));
			// The reset drops any half-filled window, which was collected under the old setting.
			detector.reset();
			return true;
		} else if (k.equalsIgnoreCase(CONFIG_KEYS[4])) {
			AccelStepDetector.setMaxWindowRatio(detector, Float.parseFloat(v));
			detector.reset();
			return true;
		} else if (k.equalsIgnoreCase(CONFIG_KEYS[3])) {
			AccelStepDetector.setMinWindowRatio(detector, Float.parseFloat(v));
			detector.reset();
			return true;
		} else if (k.equalsIgnoreCase(CONFIG_KEYS[1])) {
			AccelStepDetector.setPeakThreshold(detector, Float.parseFloat(v));
			detector.reset();
			return true;
		} else if (k.equalsIgnoreCase(CONFIG_KEYS[0])) {
			AccelStepDetector.setMeanThreshold(detector, Float.parseFloat(v));
			detector.reset();
			return true;
		} else
			return false;
	}


}
