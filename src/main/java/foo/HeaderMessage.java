package foo;

/**
 * Extended message with sub-type 32.
 * 
 */
public class HeaderMessage extends ExtendedMessage
{
	public final static int LENGTH = Opcodes.opConfig;

	/**
	 * Ctor.
	 */
	public HeaderMessage()
	{
		super(LENGTH, 32);
	}
}
