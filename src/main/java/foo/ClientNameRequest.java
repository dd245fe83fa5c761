package foo;

import java.nio.charset.StandardCharsets;

/**
 * Tells the server the client's key before it registers (codec type 1026).
 */
public class ClientNameRequest extends ProjectionCodec {

	public String key;

	public ClientNameRequest(String key) {
		this.key = key;
	}

	@Override
	public Packet createStream() {
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		Packet packet = new Packet(2 + bytes.length);
		packet.putShort((short) 1026);
		packet.putBytes(bytes);
		packet.finish();
		return packet;
	}

	@Override
	public void load(Packet packet, boolean checksumEnabled) {
		byte[] bytes = new byte[packet.remaining()];
		packet.getBytes(bytes);
		key = new String(bytes, StandardCharsets.UTF_8);
	}
}
