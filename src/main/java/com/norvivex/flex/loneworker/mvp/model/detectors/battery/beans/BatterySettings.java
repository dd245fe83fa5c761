/*
 * Immutable pair of battery percentages that BatterySource compares the current level against for
 * a warning and an alarm.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.battery.beans;

public class BatterySettings {

    public final int levelWarning;
    public final int levelAlarm;

    public BatterySettings(int levelWarning, int levelAlarm) {
        this.levelWarning = levelWarning;
        this.levelAlarm = levelAlarm;
    }

    public int getLevelWarning() {
        return levelWarning;
    }

    public int getLevelAlarm() {
        return levelAlarm;
    }
}
