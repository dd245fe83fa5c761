package foo;

/**
 * Message 257 of the codec registry: one value.
 */
public class HcBody extends ProjectionCodec {

	public int value;

	public int getValue() {
		return value;
	}

	@Override
	public Packet createStream() {
		Packet packet = new Packet(4);
		packet.putShort((short) 257);
		packet.putShort((short) value);
		packet.finish();
		return packet;
	}

	@Override
	public void load(Packet packet, boolean checksumEnabled) {
		value = packet.readShort();
	}
}
