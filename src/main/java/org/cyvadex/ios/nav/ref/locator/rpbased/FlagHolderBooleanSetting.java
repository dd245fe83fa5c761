/*
 * Config callback that stores the value as the FlagHolder's decay flag; only "true" in any letter
 * case gives true, and anything else, null included, gives false, so no value is rejected.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FlagHolderBooleanSetting implements ValueChecker {
    public final FlagHolder target;

    public FlagHolderBooleanSetting(FlagHolder holder) {
        target = holder;
    }

    @Override
    public boolean check(String key, String value) {
        FlagHolder.setDecayEnabled(target, Boolean.parseBoolean(value));
        return true;
    }
}
