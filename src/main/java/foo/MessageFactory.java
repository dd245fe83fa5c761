package foo;

/**
 * Projection message factory interface.
 * 
 */
public interface MessageFactory
{

	/**
	 * Create message.
	 */
	public abstract ProjectionCodec create();
}
