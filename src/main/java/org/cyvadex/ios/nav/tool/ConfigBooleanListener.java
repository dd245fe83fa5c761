/*
 * Stores each config value, parsed as a boolean, in the wrap flag of the decoder given at
 * construction.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ConfigBooleanListener implements ValueChecker {
	public final ViterbiDecoder config;

	public ConfigBooleanListener(ViterbiDecoder listener) {
		config = listener;
	}

	/**
	 * @see org.cyvadex.ios.common.conf.ValueChecker#check(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public boolean check(String key, String value) {
		// Any text other than "true" (ignoring case), null included, sets the flag to false; the
		// value is always accepted.
		config.wrap = Boolean.parseBoolean(value);
		return true;
	}
}
