package org.app.nav;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.PositionRef;

/** Told where on the map (location and map position) a tracked record now is (NavigationEngineImpl). */
public interface PositionUpdateHandler {

	void onPosition(TypedRecord record, PositionRef where);
}
