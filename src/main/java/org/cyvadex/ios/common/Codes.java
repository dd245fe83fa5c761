/*
 * Holds string constants for decimal numbers. DEFAULT_ZERO is the same string as ZERO, and EIGHT
 * and EIGHT_BITS both hold the text of 8.
 */
package org.cyvadex.ios.common;

public final class Codes {
	public static final String 
		ZERO = String.valueOf(0),
		ONE = String.valueOf(1),
		TWO = String.valueOf(2),
		FOUR = String.valueOf(4),
		EIGHT = String.valueOf(8),
		BAUD_9600 = String.valueOf(9600),
		EIGHT_BITS = String.valueOf(8),
		DEFAULT_ZERO = ZERO;
}
