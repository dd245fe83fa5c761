package org.app.nav;

import org.cyvadex.ios.common.Record;

/**
 * Gives access to the record this instance draws from.
 */
public interface Source {
	
	/** Get the source this Source draws from.
	 * @return the source record
	 */
	Record getSource();
}
