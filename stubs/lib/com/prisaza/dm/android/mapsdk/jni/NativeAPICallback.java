/* Stand-in for the callbacks of the indoor-map SDK's native engine (implemented by MapView). */
package com.prisaza.dm.android.mapsdk.jni;

public interface NativeAPICallback {
    void onStartLoad();

    void onFinishLoad();

    void onFailLoad(int error);

    void onSingleTap(long[] ids, double[] components);

    void onLongPress(long[] ids, double[] components);

    void onCameraChanged();
}
