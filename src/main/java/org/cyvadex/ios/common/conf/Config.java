package org.cyvadex.ios.common.conf;

/** Access to the configuration store under the names some callers use. */
public final class Config {
	public static final ConfigStore store = ConfigManager.store, instance = ConfigManager.store;
}
