/*
 * Holds the inactivity timeout; the getter scales it by 1,000,000,000 in long arithmetic into
 * nanoseconds, e.g. 30 becomes 30,000,000,000.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.movement.beans;

public class MovementSetting {
    public final long inactivityTimer;

    public MovementSetting(long inactivityTimer) {
        this.inactivityTimer = inactivityTimer;
    }

    public long getInactivityTimer() {
        return inactivityTimer * 1000000000;
    }
}
