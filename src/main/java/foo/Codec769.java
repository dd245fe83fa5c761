package foo;

/**
 * Makes the codec of its message type (see {@link ProjectionCodec#register()}).
 */
public class Codec769 implements MessageFactory {

	@Override
	public ProjectionCodec create() {
		return new StatusMessage();
	}
}
