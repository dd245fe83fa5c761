package foo;

/**
 * Carries an encoded record to the server (as the payload message, type 770).
 */
public class SendRequest extends PayloadMessage {

	public static boolean toggle;

	public SendRequest(PacketBuffer buffer) {
		payload = buffer;
	}
}
