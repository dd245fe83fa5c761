/*
 * Holds a fall threshold and time as immutable values, readable both as public final fields and
 * through getters.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.fall.beans;

public class FallSettings {
    public final float threshold;
    public final int time;

    public FallSettings(float threshold, int time) {
        this.threshold = threshold;
        this.time = time;
    }

    public float getThreshold() {
        return threshold;
    }

    public int getTime() {
        return time;
    }
}
