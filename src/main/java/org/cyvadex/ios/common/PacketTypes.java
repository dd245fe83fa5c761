package org.cyvadex.ios.common;

/** Type of the listeners bound to a {@link Slot}. */
public interface PacketTypes {
}
