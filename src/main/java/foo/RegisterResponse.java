package foo;

/**
 * The server's answer to a registration: its mode byte is the status (0 when registered), its
 * counter the client id it gave, the duration the timeout the client uses from then on.
 */
public class RegisterResponse extends HeaderMessage {

	public int getStatus() {
		return getMode();
	}

	public int getClientId() {
		return getCounter();
	}
}
