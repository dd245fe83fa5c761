/*
 * Base for background tasks that build a DeepMap; once done, the main thread stores the deepMap
 * field as the context's latest map and passes it to the callback.
 */
package com.prisaza.dm.android.mapsdk.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.utils.DeepMap;

public abstract class DataInitTask extends AsyncTask<Void, Void, DeepMap>{

	public static final String TAG = "sdk::DataInitTask";

    /**
     * A ThreadLocal returns the view only on the thread that ran the constructor; onPostExecute
     * reads it on the main thread.
     */
    public final ThreadLocal<MapView> mapViewThreadLocal = new ThreadLocal<>();

    public DeepMap deepMap = null;

    public final MapView.DeepMapCallback dataCallback;
    public final Context context;

    public DataInitTask(final MapView.DeepMapCallback dataCallback, final MapView mapView){
        super();

        this.mapViewThreadLocal.set(mapView);
        this.dataCallback = dataCallback;
        this.context = mapView.getContext();
    }

    @Override
    public void onPostExecute(DeepMap deepMap){
        super.onPostExecute(deepMap);

        // A cancelled task neither stores the map nor calls the callback.
        if(this.isCancelled() == true){
            return;
        }

        Log.i(TAG, "DataInit: "+this.getClass().getSimpleName()+" setData");

        Log.i(TAG, "Create map data...");
        // Reads the deepMap field, not the result argument.
        if(this.mapViewThreadLocal.get() != null && this.deepMap != null){
            DeepMap.setLatestDeepMap(this.context, this.deepMap);
        }else{
            Log.w(TAG, "onPostExecute: MapView:" + mapViewThreadLocal.get() + " DeepMap: " + this.deepMap);
        }

        if(this.dataCallback != null) {
            this.dataCallback.onDeepMap(this.deepMap);
        }

        Log.i(TAG, "MapData created.");
    }
}
