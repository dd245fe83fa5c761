package foo;

/**
 * Hexadecimal text of protocol values.
 */
public final class ByteFormat {

	public static String toHex(byte value) {
		return String.format("%02X", value & 0xFF);
	}

	public static String toHex(short value) {
		return String.format("%04X", value & 0xFFFF);
	}

	public static String toHex(int value) {
		return String.format("%08X", value);
	}

	public static String format(byte value) {
		return toHex(value);
	}
}
