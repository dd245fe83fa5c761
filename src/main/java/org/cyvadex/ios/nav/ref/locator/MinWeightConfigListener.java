/*
 * Parses a config value as a float and stores it as the WeightUpdater's minWeight. Every key is
 * accepted, and a non-numeric value throws NumberFormatException.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class MinWeightConfigListener implements ValueChecker {

	public final WeightUpdater target;

	public MinWeightConfigListener(WeightUpdater target) {
		this.target = target;
	}

	@Override
	public boolean check(String key, String value) {
		WeightUpdater.setMinWeight(target, Float.parseFloat(value));
		return true;
	}
}
