package foo;

/**
 * Switch of the projection code's alternative flow.
 */
public final class Config {

	public static boolean flag;
}
