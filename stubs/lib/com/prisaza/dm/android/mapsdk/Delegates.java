/* Stand-in for the indoor-map SDK's delegate interfaces (taps, camera changes, loading). */
package com.prisaza.dm.android.mapsdk;

import java.util.List;

public class Delegates {
    public interface TapDelegate {
        void onSingleTap(List<HDMFeature> features, HDMVec3 point);

        void onLongPress(List<HDMFeature> features, HDMVec3 point);
    }

    public interface CameraDelegate {
        void onCameraChanged();
    }

    public interface LoadDelegate {
        void onFinishLoad();

        void onStartLoad();

        void onFailLoad(int error);
    }
}
