/*
 * Stand-in for the indoor-map SDK's 3-D vector (its native core is not to be had): x is the
 * longitude, y the latitude (API coordinates) or metres east/north (display coordinates), z the height.
 */
package com.prisaza.dm.android.mapsdk;

public class HDMVec3 {
    public double _x, _y, _z;

    public HDMVec3(double x, double y, double z) {
        _x = x;
        _y = y;
        _z = z;
    }

    public double getX() { return _x; }

    public double getY() { return _y; }

    public double getZ() { return _z; }

    public double getLongitude() { return _x; }

    public double getLatitude() { return _y; }

    public double getLength() { return Math.sqrt(_x * _x + _y * _y + _z * _z); }

    @Override
    public String toString() { return "HDMVec3(" + _x + ", " + _y + ", " + _z + ")"; }
}
