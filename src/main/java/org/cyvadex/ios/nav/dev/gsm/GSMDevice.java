package org.cyvadex.ios.nav.dev.gsm;

import org.cyvadex.ios.common.dev.Device;

/** A GSM modem reporting the serving and neighbour cells. */
public interface GSMDevice extends Device {
}
