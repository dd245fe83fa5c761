/* Stand-in for the indoor-map SDK's provider of its one native engine instance. */
package com.prisaza.dm.android.mapsdk.jni;

public class NativeAPIProvider {
    private static NativeAPI instance;

    public static synchronized NativeAPI getInstance() {
        if (instance == null) instance = new NativeAPI();
        return instance;
    }
}
