package foo;

import java.util.EventObject;

/**
 * What happened to a protocol client: 1 status event, 2 server gone, 3 disconnected,
 * 4 record received (with the record).
 */
public class ClientEvent extends EventObject {

	public static final long serialVersionUID = 1L;

	public final int type;
	public final Message record;

	public ClientEvent(ProtocolClient source, int type, Message record) {
		super(source);
		this.type = type;
		this.record = record;
	}

	public int getType() {
		return type;
	}

	public Message getRecord() {
		return record;
	}

	public Message getMessage() {
		return record;
	}
}
