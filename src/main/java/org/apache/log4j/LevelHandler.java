package org.apache.log4j;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Logging option: the global level, given by the label of a level (fatal 1 ... trace 6). */
final class LevelHandler implements ValueChecker {
	public boolean check(final String key, final String value) {
		final String[] labels = { Logger.strings[30], Logger.strings[11], Logger.strings[29], Logger.strings[0], Logger.strings[31], Logger.strings[6] };
		for (int level = 0; level < labels.length; level++) {
			if (labels[level].trim().equalsIgnoreCase(value.trim())) {
				Logger.setLevel(level + 1);
				return true;
			}
		}
		return false;
	}
}
