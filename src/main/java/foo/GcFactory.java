package foo;

/**
 * Object factory for a specific body type.
 * 
 */
public class GcFactory implements MessageFactory
{
	/**
	 * Create instance of a specific body.
	 */
	@Override
	public ProjectionCodec create()
	{
		return new GcBody();
	}
}
