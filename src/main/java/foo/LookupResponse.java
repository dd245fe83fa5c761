package foo;

/**
 * The id of a name and a status (0 when found).
 */
public class LookupResponse extends Message {

	public int id;
	public int status;
	public String name = "";

	public LookupResponse() {
		super(ResponseTypes.opType, 32);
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

	@Override
	public void readBody(PacketBuffer buffer) {
		id = buffer.readInt();
		status = buffer.readUnsignedByte();
		name = buffer.readString();
	}

	@Override
	public void writeBody(PacketBuffer buffer) {
		buffer.writeInt(id);
		buffer.writeUnsignedByte(status);
		buffer.writeString(name);
	}
}
