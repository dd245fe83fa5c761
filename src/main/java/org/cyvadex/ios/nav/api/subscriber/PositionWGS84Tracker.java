package org.cyvadex.ios.nav.api.subscriber;

/**
 * A subscriber the API's tracking calls (start/stopTracking) register and unregister.
 */
public interface PositionWGS84Tracker {
}
