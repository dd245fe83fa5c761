package org.cyvadex.ios.common.util.sec.crypto;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A class that represents a point on an interpolation polynomial. It stores its
 * own x-coordinate and the result of evaluating the polynomial at that
 * x-coordinate.
 */
public class PolyPoint implements Serializable {
	/**
	 * The serial version UID used for serialization.
	 */
	public static final long serialVersionUID = 1L;

	/** The x-coordinate of this point. */
	public BigInteger x;

	/** The y-coordinate of this point. */
	public BigInteger y;

	/** Several y-coordinates of this point. */
	public BigInteger[] ys;

	/** Verbose flag. */
	public static boolean verbose;
}
