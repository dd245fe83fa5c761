/* Stand-in for the indoor-map SDK's thread helper used by its logger. */
package com.prisaza.dm.android.mapsdk.utils;

public class ThreadUtils {
    public static String getThreadSignature() {
        Thread t = Thread.currentThread();
        return t.getName() + ":" + t.getId();
    }
}
