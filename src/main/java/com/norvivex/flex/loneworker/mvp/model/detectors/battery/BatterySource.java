/*
 * Turns battery broadcasts into at most one warning and one alarm per discharge, using a
 * percentage level and two thresholds. The alarm and warning flags say whether each notice may
 * still fire; sending the alarm also clears the warning, and a charging broadcast re-arms only the
 * notices whose threshold the level has already reached.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback;
import com.norvivex.flex.loneworker.mvp.model.detectors.battery.beans.BatterySettings;

public class BatterySource extends BroadcastReceiver {
    public static final int DEFAULT_VALUE = -1;

    public final SensorEventCallback callback;
    public BatterySettings batterySettings;
    public boolean alarm = true;
    public boolean warning = true;
    public boolean charging = false;

    public BatterySource(SensorEventCallback callback, BatterySettings batterySettings) {
        this.callback = callback;
        this.batterySettings = batterySettings;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        int levelWarning = batterySettings.getLevelWarning();
        int levelAlarm = batterySettings.getLevelAlarm();

        float level = getBatteryLevel(intent);
        switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, DEFAULT_VALUE)) {
            case BatteryManager.BATTERY_STATUS_CHARGING: {
                charging = true;
                // Example with alarm 10, warning 20, charging at 12 percent: alarm is re-armed,
                // warning stays off, so after unplugging only the alarm can fire once the level
                // drops below 10.
                alarm = level >= levelAlarm;
                warning = level >= levelWarning;
            }
            break;
            // Statuses other than these leave charging as it was.
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: {
                charging = false;
            }
            break;
        }

        if (charging) return;
        // The alarm is checked first, so a level under both thresholds sends only the alarm and
        // clears the warning with it.
        if (levelAlarm > level && alarm) {
            sendAlarm();
        } else if (levelWarning > level && warning) {
            sendWarning();
        }
    }

    private void sendAlarm() {
        callback.alarm(EmergencyEventType.BATTERY_ALARM);
        alarm = false;
        warning = false;
    }

    private void sendWarning() {
        callback.alarm(EmergencyEventType.BATTERY_WARNING);
        warning = false;
    }

    private int getBatteryLevel(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, DEFAULT_VALUE);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, DEFAULT_VALUE);
        // Multiplied before dividing so the percentage survives: level 3 of scale 5 gives 300 / 5
        // = 60.
        level *= 100;

        return (int) (level / (float) scale);
    }
}
