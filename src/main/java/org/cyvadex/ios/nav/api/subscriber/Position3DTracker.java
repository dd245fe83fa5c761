package org.cyvadex.ios.nav.api.subscriber;

import org.cyvadex.ios.common.api.Identity;
import org.cyvadex.ios.nav.api.pos.Position3D;

/**
 * A subscriber the API's tracking calls (start/stopTracking) register and unregister.
 */
public interface Position3DTracker {
	/** The tracked source has a new local position. */
	void positionChanged(Identity id, Position3D position);
}
