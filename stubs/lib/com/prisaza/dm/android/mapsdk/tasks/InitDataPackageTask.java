/* Stand-in for the indoor-map SDK's task that installs a map data package file (see DeepMap) and loads it. */
package com.prisaza.dm.android.mapsdk.tasks;

import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.mapsdk.jni.NativeAPI;
import com.prisaza.dm.android.utils.DeepMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InitDataPackageTask extends DataInitTask {
    private final String path;

    public InitDataPackageTask(MapView.DeepMapCallback callback, MapView mapView, String path) {
        super(callback, mapView);
        this.path = path;
    }

    @Override
    protected DeepMap doInBackground(Void... voids) {
        try (InputStream in = new FileInputStream(path)) {
            DeepMap map = DeepMap.fromPackage(in);
            deepMap = map != null && map.installMap(context) ? map : null;
        } catch (IOException e) {
            deepMap = null;
        }
        return deepMap;
    }

    /** A package that cannot be installed fails the load. */
    @Override
    public void onPostExecute(DeepMap map) {
        MapView view = mapViewThreadLocal.get();
        if (deepMap == null && !isCancelled() && view != null) {
            view.onFailLoad(NativeAPI.ERROR_NO_MAP);
            return;
        }
        super.onPostExecute(map);
    }
}
