package org.app.nav;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.Position3D;

/** A position listener that is also told the tracked session's position and its accuracy. */
public interface TrackedPositionListener extends FixListener {

	void update(TypedRecord session, Position3D position, short accuracy);
}
