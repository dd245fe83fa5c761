package foo;

/**
 * A response message handed to a response listener.
 */
public abstract class Response extends Message2 {

	public Response(int type, int subtype) {
		super(type, subtype);
	}
}
