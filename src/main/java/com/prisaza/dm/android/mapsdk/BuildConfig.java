package com.prisaza.dm.android.mapsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String LIBRARY_PACKAGE_NAME = "com.prisaza.dm.android.mapsdk";
    /**
     * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
     */
    @Deprecated
    public static final String APPLICATION_ID = "com.prisaza.dm.android.mapsdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
    public static final String DEEPMAP_VERSION_STRING = "DeepMap\u2122 " + "2.3.7" + ".1656" + " " + "f64fbc8";
    public static final String DEEPMAP_SDK_VERSION_STRING = "2.3.7";
    public static final String GIT_REVISION_SHORT = "f64fbc8";
}
