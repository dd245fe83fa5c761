package foo;

/**
 * Asks the server for the id of a name.
 */
public class LookupRequest extends Message {

	public String name = "";
	public int timeout;
	public boolean persistent;

	public LookupRequest() {
		super(ResponseTypes.opType, 16);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	@Override
	public void readBody(PacketBuffer buffer) {
		timeout = buffer.readUnsignedShort();
		persistent = buffer.readByte() != 0;
		name = buffer.readString();
	}

	@Override
	public void writeBody(PacketBuffer buffer) {
		buffer.writeUnsignedShort(timeout);
		buffer.writeByte((byte) (persistent ? 1 : 0));
		buffer.writeString(name);
	}
}
