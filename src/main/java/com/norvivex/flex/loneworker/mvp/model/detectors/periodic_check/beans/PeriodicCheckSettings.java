/*
 * Holds the periodic-check interval, which PeriodicCheckDetector uses unchanged as a period in
 * seconds.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.periodic_check.beans;

public class PeriodicCheckSettings {
    public final int time;//in seconds

    public PeriodicCheckSettings(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }
}
