package foo;

/**
 * A message of any type: its header is read, its body kept as raw bytes. Used to learn the type
 * of an incoming message, and for messages of no registered type.
 */
public class ResponseMessage extends Message {

	public byte[] payload;

	public ResponseMessage() {
		this((byte) 0, (byte) 0, (byte) 0);
	}

	public ResponseMessage(byte headerA, byte headerB, byte headerC) {
		super(headerA, headerB, headerC);
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	@Override
	public void readBody(PacketBuffer buffer) {
		payload = new byte[buffer.remaining()];
		buffer.readBytes(payload);
	}

	@Override
	public void writeBody(PacketBuffer buffer) {
		if (payload != null) buffer.writeBytes(payload);
	}
}
