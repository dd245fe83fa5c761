/* Stand-in for the indoor-map SDK's projection between API (longitude/latitude) and display (metres) coordinates. */
package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.mapsdk.jni.NativeAPIProvider;

public class ProjectDisplayUtil {
    public HDMVec3 projectApiToDisplayCoordinate(HDMVec3 c) {
        if (c == null) return null;
        double[] d = NativeAPIProvider.getInstance().apiToDisplay(c._x, c._y, c._z);
        return new HDMVec3(d[0], d[1], d[2]);
    }

    public void projectApiToDisplayCoordinate(HDMVec3[] coords) {
        for (int i = 0; i < coords.length; i++) coords[i] = projectApiToDisplayCoordinate(coords[i]);
    }

    public HDMVec3 projectDisplayToApiCoordinate(HDMVec3 c) {
        if (c == null) return null;
        double[] a = NativeAPIProvider.getInstance().displayToApi(c._x, c._y, c._z);
        return new HDMVec3(a[0], a[1], a[2]);
    }

    public void projectDisplayToApiCoordinate(HDMVec3[] coords) {
        for (int i = 0; i < coords.length; i++) coords[i] = projectDisplayToApiCoordinate(coords[i]);
    }
}
