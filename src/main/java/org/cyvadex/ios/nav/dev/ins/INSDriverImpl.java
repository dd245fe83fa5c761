/*
 * Abstract base for INS drivers that adds a shared logger and the static disabled counter which
 * INSDeviceImpl reads and raises.
 */
package org.cyvadex.ios.nav.dev.ins;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.dev.AbstractEventDevice;

/**
 * Base implementation of {@link INSDriver}.
 *
 */
public abstract class INSDriverImpl extends AbstractEventDevice implements INSDriver {

	public static int disabled;

	public static final Logger logger = Logger.getLogger(INSDriverImpl.class);

}
