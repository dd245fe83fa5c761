package foo;

import java.util.EventObject;

/**
 * A record a protocol client received, as its handlers get it.
 */
public class RecordEvent extends EventObject {

	public static final long serialVersionUID = 1L;

	public final ProtocolClient client;
	public final Message record;

	public RecordEvent(ProtocolClient source, ProtocolClient client, Message record) {
		super(source);
		this.client = client;
		this.record = record;
	}

	public Message getRecord() {
		return record;
	}
}
