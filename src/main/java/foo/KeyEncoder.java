package foo;

/**
 * The text of a 6-byte client address: IPv4 address and port, "a.b.c.d:port".
 */
public final class KeyEncoder {

	public static String encode(byte[] address) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < address.length - 2; i++) {
			if (i > 0) text.append('.');
			text.append(address[i] & 0xFF);
		}
		int port = (address[address.length - 2] & 0xFF) << 8 | (address[address.length - 1] & 0xFF);
		return text.append(':').append(port).toString();
	}
}
