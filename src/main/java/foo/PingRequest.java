package foo;

/**
 * Asks the server whether the client of the target id is there.
 */
public class PingRequest extends Message {

	public int target;
	public int timeout;

	public PingRequest() {
		super(PacketTypes.opType, 16);
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void readBody(PacketBuffer buffer) {
		target = buffer.readInt();
		timeout = buffer.readUnsignedShort();
	}

	@Override
	public void writeBody(PacketBuffer buffer) {
		buffer.writeInt(target);
		buffer.writeUnsignedShort(timeout);
	}
}
