/* Stand-in for the indoor-map SDK's camera: where it looks (display metres), from how far, turned how far. */
package com.prisaza.dm.android.mapsdk;

public class HDMMapCamera {
    public double x, y, z, distance, bearing;
    public boolean mode3D;

    public double getBearingAngle() { return bearing; }

    public HDMMapCamera copy() {
        HDMMapCamera c = new HDMMapCamera();
        c.x = x; c.y = y; c.z = z; c.distance = distance; c.bearing = bearing; c.mode3D = mode3D;
        return c;
    }
}
