package foo;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.cyvadex.ios.common.startup.ProjectionEntryPoint;

/**
 * Send and receive raw messages bypassing all framework support.
 * 
 */
public class RawMessage extends ProjectionCodec
{
	public PacketBuffer buffer;

	public static boolean toggle;

	public RawMessage()
	{
	}

	public RawMessage(PacketBuffer buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Wrap the raw buffer content into a packet.
	 */
	@Override
	public Packet createStream()
	{
		boolean toggle = RawMessage.toggle;

		Packet response = new Packet();

		response.setType((short) 768);

		ByteBuffer chunk = buffer.getByteBuffer();
		((Buffer) chunk).rewind();

		byte[] content = new byte[chunk.remaining()];

		chunk.get(content);

		response.writeBytes(content);
		response.finish();
		if (ProjectionEntryPoint.instanceCount != 0) {
			RawMessage.toggle = !toggle;
		}

		return response;
	}

	/**
	 * Load the raw content of the packet.
	 */
	@Override
	public void load(Packet packet, boolean far)
	{

		ByteBuffer content = packet.getByteBuffer();
		byte[] bytes = new byte[content.remaining()];
		content.get(bytes);
		buffer = new PacketBuffer();
		buffer.writeBytes(bytes);
		buffer.finish();
	}
}
