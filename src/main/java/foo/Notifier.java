package foo;

/**
 * Hands the packets the reader queued to the client, one at a time.
 */
public class Notifier extends Thread {

	public final MessageQueue queue;
	public Object source;
	public Connectable client;

	public Notifier(MessageQueue queue) {
		this.queue = queue;
		setDaemon(true);
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public void setClient(Connectable client) {
		this.client = client;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Packet packet;
				synchronized (queue) {
					while (!queue.hasPending()) queue.wait();
					packet = queue.pop();
				}
				client.handle(new ReplyEvent(packet));
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
