package org.cyvadex.ios.common.data;

/** Thrown when a content key cannot be made for the given data class. */
public class KeyTypeMismatchException extends Exception {
	public static final long serialVersionUID = 1L;

	public KeyTypeMismatchException(final String message) {
		super(message);
	}
}
