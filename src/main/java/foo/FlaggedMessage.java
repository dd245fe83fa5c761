package foo;

public class FlaggedMessage extends ShortPayloadMessage
{

	public short extra;

	/**
	 * Ctor.
	 */
	public FlaggedMessage()
	{
		super(Opcodes.opConfig, Opcodes.opConnect, (byte) 16);
	}

	/**
	 * Set or clear flag bit 4.
	 * 
	 * @param enabled
	 *            mutator parameter
	 */
	public void setFlag(boolean enabled)
	{
		flags = (byte) (flags & (~16));
		if (enabled) {
			flags = (byte) (flags | 16);
		}
	}

	/**
	 * True if flag bit 5 is clear.
	 */
	public boolean isPlain()
	{
		return (flags & 32) == 0;
	}

	public void setBit5(int bit5)
	{
		byte option = (byte) (bit5 & 32);
		flags = (byte) (option | flags);
	}

	/**
	 * De-serialize body.
	 */
	@Override
	public void readBody(PacketBuffer buffer)
	{

		super.readBody(buffer);
		if ((flags & 16) == 16) {
			extra = buffer.readShort();
		}
	}

	/**
	 * Serialize body.
	 */
	@Override
	public void writeBody(PacketBuffer buffer)
	{

		super.writeBody(buffer);
	}
}
