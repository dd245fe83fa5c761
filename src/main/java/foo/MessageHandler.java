package foo;

/**
 * Handler for inbound requests.
 * 
 */
public interface MessageHandler
{

	/**
	 * Process a type-specific request.
	 */
	public abstract void handle(Request2 request);
}
