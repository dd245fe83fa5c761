package org.cyvadex.ios.nav.api.pos;

import org.cyvadex.ios.common.api.Tagged;

/**
 * A position in the local frame of the named site, as the API hands it out.
 */
public interface Position3D extends Tagged {

	String getSiteName();

	float getX();

	float getY();

	float getZ();

	long getTimeStamp();

	boolean isValid();
}
