package com.norvivex.flex.service;

import android.content.Context;
import android.content.res.Resources;

import com.norvivex.flex.service.managers.IServiceManager;
import com.norvivex.flex.service.managers.IServiceManagerObserver;
import com.norvivex.flex.utils.TrafficRecorder;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static facade over a single lazily created IServiceManagers; every method forwards to it.
 */
public class ServiceManagers {

    public static volatile IServiceManagers sManager;

    public static WeakReference<Context> mContext;

    public static IServiceManagers getSManager() {
        // Double-checked locking; sManager is volatile, so the unlocked read sees a fully built
        // instance.
        if (sManager == null) {
            synchronized (ServiceManagers.class) {
                if (sManager == null)
                    sManager = new ServiceManagersImpl(false, mContext.get());
            }
        }

        return sManager;
    }

    public static void createInstance(Context context) {
        mContext = new WeakReference<>(context);
        getSManager();
        // Clearing is only safe once sManager exists, because later calls never reach the creation
        // branch again.
        mContext.clear();
    }

    @NotNull
    public static TrafficRecorder getTrafficRecorder() {
        return getSManager().getTrafficRecorder();
    }

    @Nullable
    public static <T extends IServiceManager> T get(Class<T> managerClass) {
        return getSManager().get(managerClass);
    }

    public static void registerObserver(IServiceManagerObserver observer) {
        getSManager().registerObserver(observer);
    }

    public static void unregisterObserver(@NotNull IServiceManagerObserver observer) {
        getSManager().unregisterObserver(observer);
    }

    public static void onConnectionStateChanged(int state, int reason, Object... data) {
        getSManager().onConnectionStateChanged(state, reason, data);
    }

    public static void start(Context ctx, boolean doSync) {
        getSManager().start(ctx, doSync);
    }

    public static void stop() {
        getSManager().stop();
    }

    public static boolean isStarted() {
        return getSManager().isStarted();
    }

    public static Context getApplicationContext() {
        return getSManager().getApplicationContext();
    }

    public static Resources getRecources() {
        return getApplicationContext().getResources();
    }

}
