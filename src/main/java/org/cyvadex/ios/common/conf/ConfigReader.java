package org.cyvadex.ios.common.conf;

/** Access to the configuration store under the names some callers use. */
public final class ConfigReader {
	public static final ConfigStore INSTANCE = ConfigManager.store, instance = ConfigManager.store;
}
