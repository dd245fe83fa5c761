package foo;

/**
 * A response message handed to a response listener.
 */
public abstract class Response extends Message {

	public Response(int type, int subtype) {
		super(type, subtype);
	}
}
