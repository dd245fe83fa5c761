package org.app.nav;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Receives the positions a position provider computes for a source.
 */
public interface FixListener {

	void updatePosition(TypedRecord source, Position3D position);
}
