package foo;

import java.util.EventObject;

/**
 * A buffer a protocol client sends or received, as its send filters see it.
 */
public class SendEvent extends EventObject {

	public static final long serialVersionUID = 1L;

	public final ProtocolClient client;
	public final PacketBuffer buffer;

	public SendEvent(ProtocolClient source, ProtocolClient client, PacketBuffer buffer) {
		super(source);
		this.client = client;
		this.buffer = buffer;
	}
}
