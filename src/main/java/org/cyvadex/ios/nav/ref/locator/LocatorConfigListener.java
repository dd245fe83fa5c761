package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * The settings of a weighted locator: the exponent of its distance density, the scale of its angle density and
 * whether the angle weighting is on.
 */
public class LocatorConfigListener implements ValueChecker {

	public final WeightedLocator locator;

	public LocatorConfigListener(WeightedLocator locator) {
		this.locator = locator;
	}

	@Override
	public boolean check(String key, String value) {
		try {
			if (WeightedLocator.strings[1].equals(key)) {
				locator.exponent = Float.parseFloat(value);
			} else if (WeightedLocator.strings[0].equals(key)) {
				locator.angleScale = Float.parseFloat(value);
			} else if (WeightedLocator.strings[2].equals(key)) {
				locator.angleWeighted = Boolean.parseBoolean(value);
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
