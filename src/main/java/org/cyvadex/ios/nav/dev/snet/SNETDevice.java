/*
 * Combines message handling, pack provision and channel gating into one device type for SNET
 * devices.
 */
package org.cyvadex.ios.nav.dev.snet;

import org.cyvadex.ios.nav.dev.ChannelGate;
import org.cyvadex.ios.nav.dev.MessageHandler;
import org.cyvadex.ios.nav.dev.PackProvider;

public interface SNETDevice extends MessageHandler, PackProvider,
        ChannelGate {
}
