package foo;

/**
 * Message type of the name and id look-up messages.
 */
public final class ResponseTypes {

	public static int opType = Opcodes.opStatus;
}
