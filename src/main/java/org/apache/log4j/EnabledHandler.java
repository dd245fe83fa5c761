package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether anything is printed at all. */
final class EnabledHandler implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger.setEnabled(Boolean.valueOf(value));
		return true;
	}
}
