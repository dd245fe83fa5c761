/*
 * Orders ReadingDelta objects by start value, largest first.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.Comparator;

public class ReadingDeltaStartComparator implements Comparator<ReadingDelta> {
    public ReadingDeltaStartComparator(FlagHolder holder) {
        target = holder;
    }

    public final FlagHolder target;

    @Override
    public int compare(ReadingDelta deltaA, ReadingDelta deltaB) {
        // Sign of B minus A: start values 3 for A and 5 for B give signum(2) = 1, so A sorts after
        // B. A NaN difference casts to 0, so such pairs compare equal.
        return (int) Math.signum(deltaB.getStartValue() - deltaA.getStartValue());
    }
}
