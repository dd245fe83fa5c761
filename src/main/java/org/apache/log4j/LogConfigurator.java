package org.apache.log4j;

import java.util.Map;

import org.cyvadex.ios.common.conf.ConfigManager;

/** Sets the logger up from a map of options. */
public final class LogConfigurator {
	/**
	 * Assigns each option whose key starts with the prefix to the configuration store, whose checkers (the
	 * logging options registered by {@link Logger#setupLogging()}) apply it.
	 * @param prefix - start of the keys to take
	 * @param source - name of the map, for the log
	 * @param options - the options
	 */
	public static void configure(final String prefix, final String source, final Map<String, String> options) {
		for (final Map.Entry<String, String> option : options.entrySet()) {
			if (option.getKey().startsWith(prefix)) {
				ConfigManager.store.putProperty(option.getKey(), option.getValue());
			}
		}
		Logger.getLogger(LogConfigurator.class).debug(source);
	}
}
