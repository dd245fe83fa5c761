/* Stand-in for the indoor-map SDK's feature locator: the features the renderer stand-in holds, by id. */
package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.mapsdk.jni.NativeAPIProvider;

public class HDMLocator {
    public HDMFeature getFeatureById(long id) {
        return NativeAPIProvider.getInstance().getFeature(id);
    }
}
