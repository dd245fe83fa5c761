package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.util.Log;

import com.prisaza.dm.android.utils.DeepMap;

import java.io.File;

/**
 * Resolves the map resource file paths under the installed map directory, and keeps one shared
 * static instance.
 */
public class DeepMapInfo {
    public static final String TAG = "sdk::DeepMapInfo";
    public static DeepMapInfo instance = null;
    public final String atlasFile;
    public final String cellFolder;
    public final String fontFile;
    public final String sdfIconFile;
    public final String settingPath;
    public final String databasePath;
    public final String styleFile;
    public final String ruleFile;
    /**
     * Tells whether the latest initialize call built a new instance. It is true before any call.
     */
    public static boolean isNew=true;
    public final MapResourcesConfig mapResourcesConfig;
    public final MapConfig mapConfig;

    public DeepMapInfo(DeepMap deepMap, Context context) {
        this.mapResourcesConfig = deepMap.getMapResourceConfig(context);
        final String path = deepMap.getInstalledPath(context);
        this.mapConfig=deepMap.getMapConfig(context);
        // Each path is the installed path, the platform separator, then the name from the resource
        // config, e.g. "maps" + "/" + "atlas".
        atlasFile = path + File.separator + this.mapResourcesConfig.getAtlas();
        cellFolder = path+ File.separator + this.mapResourcesConfig.getTiles();
        fontFile = path + File.separator + this.mapResourcesConfig.getFont();
        sdfIconFile = path + File.separator + this.mapResourcesConfig.getIcons();
        settingPath = path + File.separator + this.mapResourcesConfig.getMapConfig();
        databasePath= path + File.separator + this.mapResourcesConfig.getDatabase();
        this.styleFile= path + File.separator + this.mapResourcesConfig.getMapStyle();
        this.ruleFile= path + File.separator + this.mapResourcesConfig.getMapRule();
    }

    // Reuses the cached instance while the map resource config is the same object.
    public static DeepMapInfo initialize(DeepMap deepMap, Context context) {
        // Reset first so needsNewInitialize reflects only this call.
        isNew=false;
        // Compared by reference, so an equal but distinct config object still rebuilds the
        // instance.
        if (instance == null || instance.mapResourcesConfig!=deepMap.getMapResourceConfig(context)) {
            isNew=true;
            instance = new DeepMapInfo(deepMap, context);
        }
        return instance;
    }
    public static boolean needsNewInitialize(){
        return isNew;
    }
    public void logData() {
        Log.v(TAG, atlasFile);
        Log.v(TAG, cellFolder);
        Log.v(TAG, fontFile);
        Log.v(TAG, sdfIconFile);
        Log.v(TAG, settingPath);
        Log.v(TAG, databasePath);

        Log.v(TAG, styleFile);
        Log.v(TAG, ruleFile);

        Log.v(TAG, databasePath);
    }
}
