/*
 * Gives subclasses idempotent start and stop: both go through one lock and the isStarted flag, so
 * startInner and stopInner run only on a real change of state.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors;

public abstract class Detector {
    public static final double FREE_FALL_ACCELERATION = 9.81;
    public static final long NS_IN_SEC = 1000000000L;

    public volatile Boolean isStarted = false;

    private final Object stateLock = new Object();

    public void start() {
        synchronized (stateLock) {
            if (!isStarted) {
                startInner();
                // Set only after startInner returns, so a start that throws leaves the detector
                // marked as stopped.
                isStarted = true;
            }
        }
    }

    public void stop() {
        synchronized (stateLock) {
            if (isStarted) {
                stopInner();
                isStarted = false;
            }
        }
    }

    public abstract void startInner();

    public abstract void stopInner();
}
