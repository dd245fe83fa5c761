/*
 * Orders reference points by ascending Y.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.Comparator;

import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * Y에 의한 정렬
 */
public class ReferencePointYComparator implements Comparator<ReferencePoint>{
    public ReferencePointYComparator(ReferencePointTracker tracker) {
        target = tracker;
    }

    public final ReferencePointTracker target;

    @Override
    public int compare(ReferencePoint pointC, ReferencePoint pointD) {
        // Direct comparisons return exactly 1, 0 or -1, so Y 2 against Y 5 gives -1 and the
        // smaller Y sorts first. In a stable sort, points with equal Y keep their relative order.
        if (pointC.getY() > pointD.getY()) return 1;
        if (pointC.getY() == pointD.getY()) return 0;
        return -1;
    }
}
