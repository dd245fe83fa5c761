/*
 * Extends the short payload message with a mode byte and an unsigned 16-bit counter carried after
 * the payload. readBody and writeBody each call the superclass first, so the flags byte and
 * payload come before mode and then counter, and the two methods must keep that same order.
 * Subclasses pass the message type and sub-type to the constructor.
 */
package foo;

import org.cyvadex.ios.common.startup.ProjectionEntryPoint;

/**
 * Payload message with an additional mode byte and counter.
 */
public abstract class ExtendedMessage extends ShortPayloadMessage
{
	public int counter;

	public byte mode;

	/**
	 * Ctor.
	 */
	public ExtendedMessage(int messageType, int messageSub)
	{
		super(messageType, messageSub);
		counter = 0;
		mode = 0;
	}

	/**
	 * Accessor for count.
	 */
	public int getCounter()
	{
		return counter;
	}

	/**
	 * Accessor for mode.
	 */
	public byte getMode()
	{
		return mode;
	}

	/**
	 * Read the payload, then mode and counter.
	 */
	@Override
	public void readBody(PacketBuffer buffer)
	{

		super.readBody(buffer);

		mode = buffer.readByte();

		// Read as an unsigned short, so a parsed counter lies in 0..65535.
		counter = buffer.readUnsignedShort();
	}

	/**
	 * Write the payload, then mode and counter.
	 */
	@Override
	public void writeBody(PacketBuffer buffer)
	{

		super.writeBody(buffer);

		buffer.writeByte(mode);
		buffer.writeUnsignedShort(counter);
	}

	/**
	 * Format internal fields.
	 */
	@Override
	public String toString()
	{
		boolean verbose = ShortPayloadMessage.verbose;
		// The static text followed by the hex form of mode becomes the format pattern, and counter
		// is passed to it as the argument.
		String text = (new StringBuilder(super.toString())).append(
				String.format((new StringBuilder(strings)).append(ByteFormat.toHex(mode)).toString(), Integer.valueOf(counter)))
				.toString();
		if (ProjectionEntryPoint.instanceCount != 0) {
			ShortPayloadMessage.verbose = !verbose;
		}
		return text;
	}

	public final static String strings;
	static {
		char[] chars = "".toCharArray();
		int n = chars.length;
		for (int i = 0; n > i; ++i) {
			char c = chars[i];
			char c1;
			switch (i % 5) {
			case 0:
				c1 = 10;
				break;
			case 1:
				c1 = 117;
				break;
			case 2:
				c1 = 109;
				break;
			case 3:
				c1 = 63;
				break;
			default:
				c1 = 1;
				break;
			}
			chars[i] = (char) (c ^ c1);
		}
		strings = (new String(chars)).intern();
	}
}
