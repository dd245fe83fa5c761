package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: whether the memory figures are shown. */
final class ShowMemoryHandler implements ValueChecker {
	public boolean check(final String key, final String value) {
		Logger.setShowMemory(Boolean.valueOf(value));
		return true;
	}
}
