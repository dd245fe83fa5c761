package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether the elapsed milliseconds are shown. */
final class ShowMillisHandler implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger.setShowMillis(Boolean.valueOf(value));
		return true;
	}
}
