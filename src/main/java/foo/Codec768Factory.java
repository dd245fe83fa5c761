package foo;

/**
 * Makes the codec of its message type (see {@link ProjectionCodec#register()}).
 */
public class Codec768Factory implements MessageFactory {

	@Override
	public ProjectionCodec create() {
		return new RawMessage();
	}
}
