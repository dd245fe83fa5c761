package foo;

/**
 * A packet read from the server.
 */
public class ReplyEvent {

	public final Packet packet;

	public ReplyEvent(Packet packet) {
		this.packet = packet;
	}

	public Packet getPacket() {
		return packet;
	}
}
