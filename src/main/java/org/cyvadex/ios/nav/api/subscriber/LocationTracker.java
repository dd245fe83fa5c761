package org.cyvadex.ios.nav.api.subscriber;

import org.cyvadex.ios.common.api.Identity;
import org.cyvadex.ios.nav.api.model.Location;

/**
 * A subscriber the API's tracking calls (start/stopTracking) register and unregister.
 */
public interface LocationTracker {
	/** The tracked source is in another location (null: in none). */
	void locationChanged(Identity id, Location location);
}
