package foo;

/**
 * Registers a client: its 6-byte address (IPv4 and port) as payload, the live-data flag, the
 * target and timeout; as the server passes it on, the target is the client's id.
 */
public class RegisterRequest extends FlaggedMessage {

	public int target;
	public int timeout;

	public byte[] getAddress() {
		return getText();
	}

	public void setAddress(byte[] address) {
		setPayload(address);
	}

	public int getId() {
		return target;
	}

	public void setFlags(byte mask) {
		applyFlag(mask);
	}

	public void setLiveData(boolean live) {
		setFlag(live);
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void readBody(PacketBuffer buffer) {
		super.readBody(buffer);
		target = buffer.readInt();
		timeout = buffer.readUnsignedShort();
	}

	@Override
	public void writeBody(PacketBuffer buffer) {
		super.writeBody(buffer);
		buffer.writeInt(target);
		buffer.writeUnsignedShort(timeout);
	}
}
