/*
 * Stand-in for the Samsung Knox SDK's CustomDeviceManager (device vendor SDK, served by no registry).
 * It hands out the one SystemManager of this device; only the members the app calls are here.
 */
package com.samsung.android.knox.custom;

public class CustomDeviceManager {

    private static final CustomDeviceManager INSTANCE = new CustomDeviceManager();

    private final SystemManager systemManager = new SystemManager();

    public static CustomDeviceManager getInstance() {
        return INSTANCE;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }
}
