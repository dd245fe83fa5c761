package org.cyvadex.ios.nav.api.subscriber;

import org.cyvadex.ios.nav.api.activity.Activity;

/**
 * A subscriber the API's tracking calls (start/stopTracking) register and unregister.
 */
public interface ActivityTracker {
	/** The detected activity changed. */
	void activityChanged(Activity activity);
}
