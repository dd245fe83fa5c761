/*
 * Orders reference points by ascending X.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.Comparator;

import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * X에 의한 정렬
 */
public class ReferencePointXComparator implements Comparator<ReferencePoint> {
    public ReferencePointXComparator(ReferencePointTracker tracker) {
        target = tracker;
    }

    public final ReferencePointTracker target;

    @Override
    public int compare(ReferencePoint pointA, ReferencePoint pointB) {
        // Direct comparisons return exactly 1, 0 or -1, so X 2 against X 5 gives -1 and the
        // smaller X sorts first. In a stable sort, points with equal X keep their relative order.
        if (pointA.getX() > pointB.getX()) return 1;
        if (pointA.getX() == pointB.getX()) return 0;
        return -1;
    }
}
