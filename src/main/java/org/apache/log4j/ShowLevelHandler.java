package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether the level is shown. */
final class ShowLevelHandler implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger.setShowLevel(Boolean.valueOf(value));
		return true;
	}
}
