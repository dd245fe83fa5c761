package org.cyvadex.ios.nav.dev.mfs;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.dev.AbstractEventDevice;

/** Base of the {@link MFSDriver}s: the last error message and the driver's status (0 when it works). */
public abstract class MFSDriverImpl extends AbstractEventDevice implements MFSDriver {

	public static final Logger logger = Logger.getLogger(MFSDriverImpl.class);

	public String message;
	public int status;
}
