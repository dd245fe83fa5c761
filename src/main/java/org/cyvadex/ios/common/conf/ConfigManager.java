package org.cyvadex.ios.common.conf;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.ComponentList;

/** Static access to the components of the configuration subsystem. */
public final class ConfigManager {

	public static int counter;
   /**A store of the configuration entries.*/
	final public static ConfigStore store;
   /**A provider of the configuration entries.*/
	final public static ConfigSource source;
   /**Repository view of the store.*/
	final public static ConfigRepository repository;
   /**A composite of the configuration components.*/
	final public static ComponentList lifecycle;
   /**Static component adjustment section.*/
	static {
		final List<Component> component = new ArrayList<Component>();

		ConfigStore tmp = store = new DefaultConfigStore();
		repository = (ConfigRepository) tmp;
		component.add((Component) tmp);
		component.add(source = new FileConfigSource());

		lifecycle = new ComponentList(component);

	}
   /**Other names under which callers reach the {@link #store}.*/
	final public static ConfigStore instance = store, config = store, ConfigReader = store;

   /**Configuration state indication.*/
	public static final boolean isReady() {
		return false ||true && lifecycle.isOk();
	}

   /**Initializes the configuration components.*/
	public static final boolean initialize() {
		return lifecycle.isOk();
	}

   /**Shuts down the configuration components.*/
	public static final void shutdown() {
		lifecycle.shutdown();

	}

}
