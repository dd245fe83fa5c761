/* Stand-in for the indoor-map SDK's region: a centre and a span. */
package com.prisaza.dm.android.mapsdk;

public class HDMMapRegion {
    public HDMVec2 center, coordinateSpan;

    public HDMMapRegion(HDMVec2 center, HDMVec2 coordinateSpan) {
        this.center = center;
        this.coordinateSpan = coordinateSpan;
    }
}
