package foo;

/**
 * The answer to a ping: the pinged id and a status (0 when it is there).
 */
public class PingResponse extends Message {

	public int id;
	public int status;

	public PingResponse() {
		super(PacketTypes.opType, 17);
	}

	public int getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void readBody(PacketBuffer buffer) {
		id = buffer.readInt();
		status = buffer.readUnsignedByte();
	}

	@Override
	public void writeBody(PacketBuffer buffer) {
		buffer.writeInt(id);
		buffer.writeUnsignedByte(status);
	}
}
