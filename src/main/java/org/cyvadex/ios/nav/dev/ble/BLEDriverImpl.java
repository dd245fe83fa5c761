package org.cyvadex.ios.nav.dev.ble;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.dev.AbstractEventDevice;

/** Base of the {@link BLEDriver}s. */
public abstract class BLEDriverImpl extends AbstractEventDevice implements BLEDriver {

	public static final Logger logger = Logger.getLogger(BLEDriverImpl.class);
}
