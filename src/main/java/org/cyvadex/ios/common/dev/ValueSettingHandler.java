package org.cyvadex.ios.common.dev;

import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Reads the signal weights of the WLAN configuration (floats separated by blanks or commas, indexed by the negated
 * signal level) while enabled; the configuration enables it for the value it registers with.
 */
public class ValueSettingHandler implements ValueChecker {

	public final WiFiDeviceConfiguration configuration;
	public boolean enabled;

	public ValueSettingHandler(WiFiDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public static void setEnabled(ValueSettingHandler handler, boolean enabled) {
		handler.enabled = enabled;
	}

	public boolean check(String key, String value) {
		if (!enabled) {
			return true;
		}
		final StringTokenizer tokens = new StringTokenizer(value, " \t,;");
		float[] weights = tokens.hasMoreTokens() ? new float[tokens.countTokens()] : null;
		try {
			for (int i = 0; tokens.hasMoreTokens(); i++) {
				weights[i] = Float.parseFloat(tokens.nextToken());
			}
		} catch (NumberFormatException e) {
			return false;
		}
		WiFiDeviceConfiguration.setWeights(configuration, weights);
		return true;
	}
}
