package foo;

/**
 * A packet handed to a packet handler.
 */
public class PacketEvent {

	public final Packet packet;

	public PacketEvent(Packet packet) {
		this.packet = packet;
	}
}
