package org.cyvadex.ios.nav.dev.gsm;

import org.cyvadex.ios.common.dev.DeviceDriver;

/** The driver of GSM modems, loaded by DeviceLoader under its platform name. */
public interface GSMDriver extends DeviceDriver {
}
