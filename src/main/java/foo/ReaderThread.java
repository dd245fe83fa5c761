package foo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Reads the packets (length and bytes, as {@link Writer} sends them) from a protocol client's
 * channel into its queue; tells the client when the server has gone.
 */
public class ReaderThread extends Thread {

	public final ProtocolClient client;

	public ReaderThread(ProtocolClient client) {
		this.client = client;
		setDaemon(true);
	}

	@Override
	public void run() {
		SocketChannel channel = client.channel;
		try {
			while (!isInterrupted()) {
				ByteBuffer length = read(channel, 4);
				Packet packet = new Packet(length.getInt());
				packet.getByteBuffer().put(read(channel, packet.getByteBuffer().capacity()));
				packet.finish();
				client.sequencer.push(packet);
			}
		} catch (IOException e) {
			if (!isInterrupted()) client.notifyDisconnected();
		}
	}

	private static ByteBuffer read(SocketChannel channel, int size) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(size);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) throw new IOException("closed");
		}
		buffer.flip();
		return buffer;
	}
}
