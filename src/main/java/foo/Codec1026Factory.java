package foo;

/**
 * Makes the codec of its message type (see {@link ProjectionCodec#register()}).
 */
public class Codec1026Factory implements MessageFactory {

	@Override
	public ProjectionCodec create() {
		return new ClientNameRequest("");
	}
}
