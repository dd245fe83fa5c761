package org.cyvadex.ios.common.conf;

public interface PropertyValidator extends ValueChecker {
	/** Checks whether a key is allowed configuration key.
	 * @param key - key of a configuration property
	 * @return <tt>true</tt>: The property name <b>key</b> represents a valid property.<br><tt>false</tt>: Invalid property key
	 * */
	boolean validateKey(String key);
	/** Checks whether a pair Key/Value is allowed configuration entry.
	 * @param key - key of a configuration property
	 * @param value - configured value of a configuration property
	 * @return <tt>true</tt>: The value is a valid configuration for the requested property.<br><tt>false</tt>: The value is invalid
	 * */
	boolean checkPair(String key, String value);
}
