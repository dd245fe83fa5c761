package org.app.nav;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.Position3D;

/** Receives the positions of the sources it is assigned to. */
public interface PositionListener {

	void updatePosition(TypedRecord source, Position3D position);
}
