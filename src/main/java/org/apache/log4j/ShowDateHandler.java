package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether the date is shown. */
final class ShowDateHandler implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger.setShowDate(Boolean.valueOf(value));
		return true;
	}
}
