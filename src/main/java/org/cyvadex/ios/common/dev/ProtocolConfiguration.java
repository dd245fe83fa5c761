package org.cyvadex.ios.common.dev;

/** Settings of a device behind a serial driver. */
public class ProtocolConfiguration extends SerialConfiguration {
}
