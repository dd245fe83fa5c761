package org.cyvadex.ios.nav.api.model;

import org.cyvadex.ios.common.api.Tagged;

/**
 * A location of the model, as the API hands it out.
 */
public interface Location extends Tagged {

	long getId();

	String getName();
}
