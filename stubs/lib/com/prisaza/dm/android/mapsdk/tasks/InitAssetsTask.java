/* Stand-in for the indoor-map SDK's task that installs the map package shipped in the app's assets (DeepMap.ASSETS_PACKAGE). */
package com.prisaza.dm.android.mapsdk.tasks;

import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.mapsdk.jni.NativeAPI;
import com.prisaza.dm.android.utils.DeepMap;

public class InitAssetsTask extends DataInitTask {
    public InitAssetsTask(MapView.DeepMapCallback callback, MapView mapView) {
        super(callback, mapView);
    }

    @Override
    protected DeepMap doInBackground(Void... voids) {
        DeepMap map = DeepMap.getAssetsDeepMap(context);
        deepMap = map != null && map.installMap(context) ? map : null;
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
