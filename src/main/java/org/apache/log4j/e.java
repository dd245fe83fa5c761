package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether the elapsed milliseconds are shown. */
final class e implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger._access$4(Boolean.valueOf(value));
		return true;
	}
}
