package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether the thread name is shown. */
final class ShowThreadHandler implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger.setShowThread(Boolean.valueOf(value));
		return true;
	}
}
