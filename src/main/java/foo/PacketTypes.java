package foo;

/**
 * Message type of the ping messages.
 */
public final class PacketTypes {

	public static int opType = Opcodes.opPing;
}
