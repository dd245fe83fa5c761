package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether anything is printed at all. */
final class c implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger._access$2(Boolean.valueOf(value));
		return true;
	}
}
