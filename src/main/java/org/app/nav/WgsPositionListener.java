package org.app.nav;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/**
 * WGS-84 geo-position listener.
 */
public interface WgsPositionListener {
	
	/**
	 * Position callback method.
	 * @param key object location key
	 * @param value updated position
	 */
	void onPosition(TypedRecord key, PositionWGS84 value);

}
