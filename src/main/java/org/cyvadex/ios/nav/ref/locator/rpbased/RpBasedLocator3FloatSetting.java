package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class RpBasedLocator3FloatSetting implements ValueChecker{
    public final RpBasedLocator3 target;

    public RpBasedLocator3FloatSetting(RpBasedLocator3 locator) {
        target = locator;
    }

    @Override
    public boolean check(String key, String value) {
        RpBasedLocator3.setThreshold(target, Float.parseFloat(value));
        return true;
    }
}
