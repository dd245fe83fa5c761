/*
 * Takes a config value as the target SiteLocator's secondary weight, clamps it to [0, 1] and gives
 * the primary weight the remainder. For example, "1.4" gives 1.0 and 0.0, and "0.25" gives 0.25
 * and 0.75.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ClampConfigListener implements ValueChecker {

	public final SiteLocator target;

	public ClampConfigListener(SiteLocator target) {
		this.target = target;
	}

	@Override
	public boolean check(String key, String value) {
		// clamp the secondary weight to [0, 1]; the primary weight gets the rest
		SiteLocator.setSecondaryWeight(target, Float.parseFloat(value));
		// A non-numeric value has already thrown NumberFormatException by this point, and NaN
		// passes both bounds checks unchanged.
		if (SiteLocator.getSecondaryWeight(target) < 0.0f) {
			SiteLocator.setSecondaryWeight(target, 0.0f);
		}
		if (SiteLocator.getSecondaryWeight(target) > 1.0f) {
			SiteLocator.setSecondaryWeight(target, 1.0f);
		}
		SiteLocator.setPrimaryWeight(target, 1.0f - SiteLocator.getSecondaryWeight(target));
		return true;
	}
}
