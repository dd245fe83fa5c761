package org.cyvadex.ios.common.conf;

/** Checks whether a value for a configuration key is conform. */
public interface ValueChecker {
	/** Checks whether a value is an allowed configuration value for a key.
	 * @param key - key of a configuration property
	 * @param value - value to check
	 * @return <tt>true</tt> if the value is valid
	 * */
	boolean check(String key, String value);
}
