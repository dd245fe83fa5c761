/*
 * Watches battery broadcasts by registering a BatterySource receiver with the given context on
 * start and unregistering it on stop; the receiver applies the warning and alarm thresholds.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.battery;

import android.content.Context;
import android.content.IntentFilter;

import com.norvivex.flex.loneworker.mvp.model.detectors.Detector;
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback;
import com.norvivex.flex.loneworker.mvp.model.detectors.battery.beans.BatterySettings;

public class BatteryDetector extends Detector {
    public static final String ACTION_BATTERY_CHANGED = "android.intent.action.BATTERY_CHANGED";

    public Context context;
    public IntentFilter filter;
    public BatterySource batteryReceiver;

    public BatteryDetector(Context context, BatterySettings batterySettings, SensorEventCallback callback) {
        this.context = context;
        filter = new IntentFilter(ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatterySource(callback, batterySettings);
    }

    @Override
    public void startInner() {
        // Battery-changed is a sticky broadcast, so the receiver gets the current battery state
        // right after registering.
        context.registerReceiver(batteryReceiver, filter);
    }


    @Override
    public void stopInner() {
        context.unregisterReceiver(batteryReceiver);
    }
}
