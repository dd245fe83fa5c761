/*
 * Combines the FrameHandler and ScannerDevice contracts into one type and adds no members.
 */
package org.cyvadex.ios.nav.dev.serial;

import org.cyvadex.ios.nav.dev.FrameHandler;
import org.cyvadex.ios.nav.dev.ScannerDevice;

public interface SerialDevice extends FrameHandler, ScannerDevice {

}
