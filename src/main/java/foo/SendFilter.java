package foo;

/**
 * Sees every buffer a protocol client sends or receives.
 */
public interface SendFilter {

	void onSend(SendEvent event);
}
