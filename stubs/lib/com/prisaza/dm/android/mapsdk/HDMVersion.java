/* Stand-in for the indoor-map SDK's version check of map data (the SDK here is 2.3.7). */
package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.utils.DeepMap;

public class HDMVersion {
    public static final String SDK_VERSION = "2.3.7";

    public static boolean isSDKCompatible(DeepMap deepMap) {
        if (deepMap == null || deepMap.targetSDKVersion == null) return false;
        String[] want = deepMap.targetSDKVersion.split("\\."), have = SDK_VERSION.split("\\.");
        // the same major version, and no newer minor version than this SDK
        return want.length >= 2 && want[0].equals(have[0]) && Integer.parseInt(want[1]) <= Integer.parseInt(have[1]);
    }
}
