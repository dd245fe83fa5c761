package org.cyvadex.ios.nav.ref;

import org.cyvadex.ios.common.startup.Component;

/**
 * Interface for subcomponents responsible for providing fingerprint objects on request.
 */
public interface FingerprintProvider extends Component {

	/**
	 * Retrieves an instance of a map-traversing print.
	 */
	Fingerprint getFingerprint();
	
	/**
	 * Returns true if the print is ready to use.
	 */
	boolean isReady();

}
