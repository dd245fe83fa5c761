/* Stand-in for the indoor-map SDK's camera helper: reads and sets the engine stand-in's camera. */
package com.prisaza.dm.android.mapsdk.utils;

import com.prisaza.dm.android.mapsdk.HDMMapCamera;
import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.mapsdk.jni.NativeAPIProvider;

public class CameraUtil {
    public double tiltLow, tiltHigh;
    private HDMMapCamera last;

    public HDMMapCamera getCamera(MapView mapView) {
        last = NativeAPIProvider.getInstance().getCamera();
        return last;
    }

    public HDMMapCamera getClonedCamera() { return last == null ? null : last.copy(); }

    public void setCamera(HDMMapCamera camera, boolean animated, MapView mapView) {
        if (camera != null) NativeAPIProvider.getInstance().setCamera(camera);
    }

    public void setCameraTiltLow(double v) { tiltLow = v; }

    public void setCameraTiltHigh(double v) { tiltHigh = v; }
}
