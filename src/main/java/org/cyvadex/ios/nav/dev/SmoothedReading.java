/*
 * Holds one smoothed RSSI value and the pack time it was last updated, for its SmoothingFilter.
 */
package org.cyvadex.ios.nav.dev;

public class SmoothedReading {
    public float value;
    public long timestamp;
    public final SmoothingFilter owner;

    public SmoothedReading(SmoothingFilter filter) {
        owner = filter;
    }
}
