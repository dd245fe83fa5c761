package foo;

/**
 * Provide a notification handler for an inbound message.
 * 
 */
public interface ResponseListener
{
	/**
	 * Receive response.
	 */
	public void handle(Response response);
}
