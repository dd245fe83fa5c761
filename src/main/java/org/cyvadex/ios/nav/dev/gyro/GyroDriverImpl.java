package org.cyvadex.ios.nav.dev.gyro;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.dev.AbstractEventDevice;

/**
 * Base implementation of {@link GyroDriver}.
 */
public abstract class GyroDriverImpl extends AbstractEventDevice implements GyroDriver {

	// ============ STATIC ============

	public static int disabled;

	public static final Logger logger = Logger.getLogger(GyroDriverImpl.class);
	/** The last error message of the driver. */
	public String lastError;

}
