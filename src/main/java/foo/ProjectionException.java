package foo;

/**
 * A point a projection cannot map.
 */
public class ProjectionException extends RuntimeException {

	public static final long serialVersionUID = 1L;

	public ProjectionException(String message) {
		super(message);
	}
}
