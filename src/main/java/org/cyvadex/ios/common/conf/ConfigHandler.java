package org.cyvadex.ios.common.conf;

/** Handles the value assigned to a configuration key. */
public interface ConfigHandler extends ValueChecker {
	/** @return <tt>true</tt> if the value was taken */
	boolean handle(String key, String value);

	default boolean check(String key, String value) {
		return handle(key, value);
	}
}
