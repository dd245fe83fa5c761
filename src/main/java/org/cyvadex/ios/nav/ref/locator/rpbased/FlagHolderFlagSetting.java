/*
 * Config callback that stores the value as the FlagHolder's trace flag; only "true" in any letter
 * case gives true, and anything else, null included, gives false, so it always accepts.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FlagHolderFlagSetting implements ValueChecker {
    public final FlagHolder target;

    public FlagHolderFlagSetting(FlagHolder holder) {
        target = holder;
    }

    @Override
    public boolean check(String key, String value) {
        FlagHolder.setTraceEnabled(target, Boolean.parseBoolean(value));
        return true;
    }
}
