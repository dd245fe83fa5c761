package foo;

import org.cyvadex.ios.common.startup.ProjectionEntryPoint;

/**
 * Message sub-class carrying a short byte payload.
 */
public abstract class ShortPayloadMessage extends Message
{
	public byte[] payload;

	public static boolean verbose;

	public byte flags;

	/**
	 * Ctor.
	 */
	public ShortPayloadMessage(int sourceType, int sub)
	{
		super(sourceType, sub);
	}

	/**
	 * Ctor.
	 */
	public ShortPayloadMessage(int messageType, int messageSub, byte typeByte)
	{
		super((byte) messageType, (byte) messageSub, typeByte);
	}

	/**
	 * Merge the bits of the mask above the low seven into the flags.
	 */
	public void applyFlag(byte mask)
	{
		byte temp = (byte) (mask & (~0x7f));
		flags = (byte) (temp | flags);
	}

	/**
	 * Set payload. Record count.
	 */
	public void setPayload(byte[] payload)
	{
		this.payload = payload;
		byte size = (byte) (payload.length & 0xf);
		byte count = (byte) ((size - 1) & 0xf);
		flags = (byte) (count | (flags & ~0xf));
	}

	/**
	 * Accessor for payload.
	 * 
	 */
	public byte[] getText()
	{
		return payload;
	}

	/**
	 * Read the flags and the payload sized by their low nibble.
	 */
	@Override
	public void readBody(PacketBuffer buffer)
	{

		int length;
		flags = buffer.readByte();
		length = flags & 0xF;
		length = length + 1;
		payload = new byte[length];
		buffer.readBytes(payload);
	}

	/**
	 * Write the flags and the payload.
	 */
	@Override
	public void writeBody(PacketBuffer buffer)
	{
		buffer.writeByte(flags);
		buffer.writeBytes(payload);
	}

	/**
	 * Format internal fields.
	 */
	@Override
	public String toString()
	{
		StringBuilder hex = new StringBuilder();
		byte[] payloadCopy = payload;
		if (verbose) {
			ProjectionEntryPoint.instanceCount++;
		}

		int n = payloadCopy.length;
		for (int i = 0; n > i; i++) {

			String message = String.format((new StringBuilder(String.valueOf(ByteFormat.toHex(payloadCopy[i])))).append(" ")
					.toString());
			hex.append(message);
		}
		return (new StringBuilder(super.toString()))
				.append(String.format((new StringBuilder(strings)).append(ByteFormat.toHex(flags)).toString(), hex.toString()))
				.toString();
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
				c1 = 30;
				break;
			case 1:
				c1 = 19;
				break;
			case 2:
				c1 = 92;
				break;
			case 3:
				c1 = 20;
				break;
			default:
				c1 = 64;
				break;
			}
			chars[i] = (char) (c ^ c1);
		}
		strings = (new String(chars)).intern();
	}
}
