package foo;

/**
 * Handler for inbound requests.
 * 
 */
public interface MessageHandler
{

	/**
	 * Process a received record.
	 */
	public abstract void onRecordEvent(RecordEvent event);
}
