/*
 * Orders ReadingDelta objects by end value, largest first.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.Comparator;

public class ReadingDeltaEndComparator implements Comparator<ReadingDelta> {
    public final FlagHolder target;

    public ReadingDeltaEndComparator(FlagHolder holder) {
        target = holder;
    }

    @Override
    public int compare(ReadingDelta deltaA, ReadingDelta deltaB) {
        // Sign of B minus A: end values 3 for A and 5 for B give signum(2) = 1, so A sorts after
        // B. A NaN difference casts to 0, so such pairs compare equal.
        return (int) Math.signum(deltaB.getEndValue() - deltaA.getEndValue());
    }
}
