package foo;

/**
 * The keep-alive of a protocol client, on the client's packet queue.
 */
public class Heartbeat {

	public final MessageQueue queue;
	public ProtocolClient client;

	public Heartbeat(MessageQueue queue) {
		this.queue = queue;
	}

	public void setClient(ProtocolClient client) {
		this.client = client;
	}
}
