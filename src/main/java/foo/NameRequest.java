package foo;

/**
 * Asks the server for the name of an id.
 */
public class NameRequest extends Message {

	public int target;
	public int timeout;

	public NameRequest() {
		super(ResponseTypes.opType, 48);
	}

	public int getId() {
		return target;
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
