/*
 * Parses a config value as a long and sets it as the target PositionUpdater's poll interval; the
 * key is ignored and true is returned.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class StepLengthConfigListener implements ValueChecker {
    public final PositionUpdater target;

    public StepLengthConfigListener(PositionUpdater child) {
        target = child;
    }

    @Override
    public boolean check(String k, String v) {
        PositionUpdater.setPollInterval(target, Long.parseLong(v));

        return true;
    }
}
