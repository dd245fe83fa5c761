package org.cyvadex.ios.nav.api.subscriber;

import org.cyvadex.ios.common.api.Identity;
import org.cyvadex.ios.nav.api.pos.PositionWGS84;

/**
 * A subscriber the API's tracking calls (start/stopTracking) register and unregister.
 */
public interface PositionWGS84Tracker {
	/** The tracked source has a new WGS84 position. */
	void positionChanged(Identity id, PositionWGS84 position);
}
