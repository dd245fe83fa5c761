package org.cyvadex.ios.nav.api.pos;

import org.cyvadex.ios.common.api.Tagged;

/**
 * A geodetic position as the API hands it out: signed degrees, altitude in metres.
 */
public interface PositionWGS84 extends Tagged {

	float getLatitude();

	float getLongitude();

	float getAltitude();

	boolean isNorthing();

	boolean isEasting();

	boolean isValid();
}
