package foo;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Delivers the records a protocol client received to its listeners (event 4) and handlers, in
 * its own thread.
 */
public class Receiver extends Thread {

	public final ProtocolClient client;
	public final LinkedBlockingQueue<Message> records = new LinkedBlockingQueue<Message>();

	public Receiver(ProtocolClient client) {
		this.client = client;
		setDaemon(true);
	}

	public void enqueue(Message record) {
		records.add(record);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Message record = records.take();
				client.notifyListeners(4, record);
				client.notifyHandlers(record);
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
