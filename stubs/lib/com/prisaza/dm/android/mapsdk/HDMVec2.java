/* Stand-in for the indoor-map SDK's 2-D vector (x = longitude, y = latitude in API coordinates). */
package com.prisaza.dm.android.mapsdk;

public class HDMVec2 {
    public double _x, _y;

    public HDMVec2(double x, double y) {
        _x = x;
        _y = y;
    }

    public double getX() { return _x; }

    public double getY() { return _y; }

    public double getLongitude() { return _x; }

    public double getLatitude() { return _y; }
}
