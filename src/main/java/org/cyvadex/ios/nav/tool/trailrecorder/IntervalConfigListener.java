/*
 * Updates the recorder's batch size, but only once the recorder has a locator; without one, check
 * returns false and changes nothing.
 */
package org.cyvadex.ios.nav.tool.trailrecorder;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

public class IntervalConfigListener implements ValueChecker {
	public final TrailRecorder recorder;

	public IntervalConfigListener(final TrailRecorder trailRecorder) {
		recorder = trailRecorder;
	}

	@Override
	public boolean check(final String key, final String value) {
		final boolean result = TrailRecorder.getLocator(recorder) != null;
		if (result) {
			// The passed value is ignored, and the size is re-read from the store under
			// strings[1]. A non-integer there makes Integer.parseInt throw out of check.
			TrailRecorder.setBatchSize(
					recorder,
					Integer
							.parseInt(
							ConfigManager.store.getProperty(strings[1])));
			// A zero or negative size is logged, replaced by 200 and rejected.
			if (TrailRecorder.getBatchSize(recorder) <= 0) {
				TrailRecorder.getLogger().error(strings[0]);
				TrailRecorder.setBatchSize(recorder, 200);
				return false;
			}
		}
		return result;
	}

	public static final String[] strings;

	// Decode the string constants
	static {
		final String[] encoded = { "", "" };
		final String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			final char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int mod = i % 5;
				chars[i] = (char) (chars[i] ^ (mod == 0 ? 15 : mod == 1 ? 127 : mod == 2 ? 36 : mod == 3 ? 21 : 40));
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
}
