package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether the logger name is shown. */
final class ShowNameHandler implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger.setShowName(Boolean.valueOf(value));
		return true;
	}
}
