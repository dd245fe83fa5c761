/*
 * An abstract driver base whose static state must be 0 for SNETDeviceImpl.configure to proceed.
 */
package org.cyvadex.ios.nav.dev.snet;

import org.cyvadex.ios.common.dev.AbstractEventDevice;

public abstract class SNETDriverImpl extends AbstractEventDevice implements SNETDriver {
    public static int state;

}
