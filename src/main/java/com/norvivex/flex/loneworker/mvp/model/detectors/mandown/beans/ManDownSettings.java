/*
 * Holds the man-down tilt angle and tilt duration, giving the duration back in nanoseconds to
 * match sensor event timestamps.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.mandown.beans;

public class ManDownSettings {
    public final float angle;//in degrees
    public final long tiltTime;//in s

    public ManDownSettings(float angle, long tiltTime) {
        this.angle = angle;
        this.tiltTime = tiltTime;
    }

    public float getAngle() {
        return angle;
    }

    //convert to ns
    public long getTiltTime() {
        // Long arithmetic: 5 s becomes 5,000,000,000 ns, beyond int range.
        return tiltTime * 1000000000;
    }
}
