package org.cyvadex.ios.nav.api.info;

import org.cyvadex.ios.common.api.ApplicationContract;
import org.cyvadex.ios.nav.api.subscriber.ActivityTracker;

/**
 * Registers and unregisters ActivityTracker subscribers; each call reports its outcome as a
 * boolean.
 */
public interface ActivityDetectionInfo extends ApplicationContract {

	/**
	 * Starts tracking target object activity.
	 */
	public boolean startTrackingActivity(final ActivityTracker tracker);

	/**
	 * Stops tracking target object activity.
	 */
	public boolean stopTrackingActivity(final ActivityTracker tracker);
}
