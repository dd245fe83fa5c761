package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether the elapsed seconds are shown. */
final class ShowSecondsHandler implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger.setShowSeconds(Boolean.valueOf(value));
		return true;
	}
}
