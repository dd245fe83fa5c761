/*
 * Sets the target PositionUpdater's max age from a config value, and rescales it by the record
 * interval while recording.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class StepLengthRateConfigListener implements ValueChecker {
    public final PositionUpdater target;

    public StepLengthRateConfigListener(PositionUpdater child) {
        target = child;
    }

    @Override
    public boolean check(String k, String v) {

        // The rescale reads back the value just stored. For example, 5000 with a record interval
        // of 200 gives 5000 / (1000/200) + 10 = 1010.
        PositionUpdater.setMaxAge(target, Long.parseLong(v));
        // rescale by the record interval while recording
        if (PositionUpdater.isRecording(target))
            PositionUpdater.setMaxAge(target, (long) (PositionUpdater.getMaxAge(target) / (1000f / PositionUpdater.getRecordInterval(target)) + 10f));

        return true;
    }
}
