package foo;

/**
 * Message 256 of the codec registry: one value.
 */
public class GcBody extends ProjectionCodec {

	public int value;

	public int getValue() {
		return value;
	}

	@Override
	public Packet createStream() {
		Packet packet = new Packet(4);
		packet.putShort((short) 256);
		packet.putShort((short) value);
		packet.finish();
		return packet;
	}

	@Override
	public void load(Packet packet, boolean checksumEnabled) {
		value = packet.readShort();
	}
}
