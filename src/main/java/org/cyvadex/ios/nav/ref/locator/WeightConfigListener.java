package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Responds to a configuration change.
 */
public class WeightConfigListener implements ValueChecker {

    public final WeightedPositionFilter owner;

    public WeightConfigListener(WeightedPositionFilter filter) {
        super();
        this.owner = filter;
    }

    /**
     * Sets the filter's distance threshold to the new value.
     */
    @Override
    public boolean check(String key, String newValue) {
		WeightedPositionFilter.setThreshold(owner, Float.parseFloat(newValue));
		return true;
    }
}
