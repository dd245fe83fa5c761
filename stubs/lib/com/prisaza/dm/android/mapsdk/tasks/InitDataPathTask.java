/* Stand-in for the indoor-map SDK's task that loads a map already installed in a folder (named by its last path part). */
package com.prisaza.dm.android.mapsdk.tasks;

import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.mapsdk.jni.NativeAPI;
import com.prisaza.dm.android.utils.DeepMap;

import java.io.File;

public class InitDataPathTask extends DataInitTask {
    private final String path;

    public InitDataPathTask(MapView.DeepMapCallback callback, MapView mapView, String path) {
        super(callback, mapView);
        this.path = path;
    }

    @Override
    protected DeepMap doInBackground(Void... voids) {
        deepMap = DeepMap.installed(context, new File(path).getName());
        return deepMap;
    }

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
