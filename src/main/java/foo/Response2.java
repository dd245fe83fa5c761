package foo;

/**
 * A response message handed to a response listener.
 */
public abstract class Response2 extends Message2 {

	public Response2(int type, int subtype) {
		super(type, subtype);
	}
}
