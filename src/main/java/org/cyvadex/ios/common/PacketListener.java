/*
 * Callback interface that is handed a Packet through onPacket.
 */
package org.cyvadex.ios.common;

public interface PacketListener {
	void onPacket(Packet p);
}
