/* Stand-in for the indoor-map SDK's map bounds: centre and full span in API coordinates. */
package com.prisaza.dm.android.mapsdk;

public class HDMBounds {
    public final HDMVec2 center, span;

    public HDMBounds(HDMVec2 center, HDMVec2 span) {
        this.center = center;
        this.span = span;
    }

    public boolean isInside(HDMVec2 p) {
        return Math.abs(p.getX() - center.getX()) <= span.getX() / 2 && Math.abs(p.getY() - center.getY()) <= span.getY() / 2;
    }
}
