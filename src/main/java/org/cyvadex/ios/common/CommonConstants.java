package org.cyvadex.ios.common;

/**
 * Texts of the boolean configuration values.
 */
public final class CommonConstants {

	public static final String TRUE_TEXT = Boolean.TRUE.toString();
	public static final String FALSE_TEXT = Boolean.FALSE.toString();
}
