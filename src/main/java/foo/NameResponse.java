package foo;

/**
 * The name of an id, a status (0 when found) and whether the name is persistent.
 */
public class NameResponse extends Message {

	public int id;
	public int status;
	public boolean persistent;
	public String name = "";

	public NameResponse() {
		super(ResponseTypes.opType, 64);
	}

	public int getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public boolean isPersistent() {
		return persistent;
	}

	@Override
	public void readBody(PacketBuffer buffer) {
		id = buffer.readInt();
		status = buffer.readUnsignedByte();
		persistent = buffer.readByte() != 0;
		name = buffer.readString();
	}

	@Override
	public void writeBody(PacketBuffer buffer) {
		buffer.writeInt(id);
		buffer.writeUnsignedByte(status);
		buffer.writeByte((byte) (persistent ? 1 : 0));
		buffer.writeString(name);
	}
}
