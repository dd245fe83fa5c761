/*
 * Declares a position source that reports readiness, takes a Fingerprint listener, looks up
 * neighbouring reference points (optionally under conditions) and yields a 3D position.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;

public interface PositionSource {
	boolean isReady();
	void setListener(final Fingerprint observer);
	
	ReferencePoint findNeighbor(final ReferencePoint rp);
	ReferencePoint findNeighborWith(final ReferencePoint rp, final Object[] conditions);
	Position3D getPosition();
}
