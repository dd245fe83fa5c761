/*
 * Config callback that parses the value as a float into the TrackingLocator's threshold and
 * returns true; with no catch, an unparsable value throws NumberFormatException to the caller.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class TrackingThresholdSetting implements ValueChecker{
    public final TrackingLocator target;

    public TrackingThresholdSetting(TrackingLocator locator) {
        target = locator;
    }

    @Override
    public boolean check(String key, String value) {
        TrackingLocator.setThreshold(target, Float.parseFloat(value));
        return true;
    }
}
