package foo;

/**
 * Base for messages of the Opcodes.opData type.
 */
public abstract class SizedMessage extends Message
{
	public static boolean flag;

	public final static int SIZE = Opcodes.opData;

	/**
	 * Ctor.
	 */
	public SizedMessage(int messageSub)
	{
		super(SIZE, messageSub);
	}
}
