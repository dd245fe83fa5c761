package foo;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * FIFO queue of packets; waiting threads are notified when a packet is added.
 */
public class MessageQueue
{

	public final Logger logger = Logger.getLogger(MessageQueue.class);

	public LinkedList<Packet> queue = new LinkedList<Packet>();

	/**
	 * Remove and return the oldest packet.
	 */
	public synchronized Packet pop()
	{

		Packet packet = null;
		packet = queue.remove(0);
		return packet;
	}

	/**
	 * Append a packet and notify waiting threads.
	 */
	public synchronized void push(Packet packet)
	{

		queue.add(packet);

		if (logger.isTraceEnabled()) {
			logger.trace((new StringBuilder(strings[0])).append(hashCode()).toString());
		}

		notifyAll();
		if (logger.isTraceEnabled()) {
			logger.trace((new StringBuilder(strings[1])).append(hashCode()).toString());
		}
	}

	/**
	 * True if packets are queued.
	 */
	public synchronized boolean hasPending()
	{

		if (queue.size() > 0) {
			return true;
		}

		return false;
	}

	public final static String[] strings;
	static {
		String[] values = new String[2];
		String string = "";
		for (int i = -1;;) {
			char[] chars = string.toCharArray();
			int n = chars.length;
			for (int j = 0; n > j; ++j) {
				char c = chars[j];
				char c1;
				switch (j % 5) {
				case 0:
					c1 = 25;
					break;
				case 1:
					c1 = 67;
					break;
				case 2:
					c1 = 54;
					break;
				case 3:
					c1 = 65;
					break;
				default:
					c1 = 37;
					break;
				}
				chars[j] = (char) (c ^ c1);
			}
			string = (new String(chars)).intern();
			if (i == 0) {
				values[1] = string;
				break;
			}
			values[0] = string;
			string = "";
			i = 0;
		}
		strings = values;
	}
}
