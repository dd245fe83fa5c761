package org.cyvadex.ios.nav.dev.gyro;

import org.cyvadex.ios.nav.dev.ChannelGate;
import org.cyvadex.ios.nav.dev.MessageHandler;
import org.cyvadex.ios.nav.dev.PackProvider;

/**
 * <p>A gyroscope device.</p>
 */
public interface GyroDevice extends MessageHandler, PackProvider, ChannelGate {

}
