package foo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Sends packets on a protocol client's channel, each as its length (int) and its bytes.
 */
public class Writer {

	public SocketChannel channel;
	public ProtocolClient client;

	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	public void setClient(ProtocolClient client) {
		this.client = client;
	}

	public synchronized void write(Packet packet) throws IOException {
		if (channel == null) throw new IOException("not connected");
		ByteBuffer content = packet.getByteBuffer().duplicate();
		content.rewind();
		ByteBuffer frame = ByteBuffer.allocate(4 + content.remaining());
		frame.putInt(content.remaining()).put(content).flip();
		while (frame.hasRemaining()) channel.write(frame);
	}
}
