/*
 * Route service that ties a route store to a configuration entry. doInitialize registers a
 * ProviderConfigListener under strings[0] with value strings[1], and the listener rebuilds store
 * whenever it checks a value. doShutdown hands the same listener to addValidator and drops store.
 * The listener field links the two calls, so doShutdown relies on doInitialize having set it
 * first.
 */
package org.cyvadex.ios.nav.route;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

public class RouteStartup extends AbstractService implements RouteService {

	/**
	 * The route store created from the configuration.
	 */
	public RouteStore store;
	
	public ProviderConfigListener listener;
	
	@Override
	public boolean doInitialize() {
		final int count = RoutingPoint.instanceCount;
		listener = new ProviderConfigListener(this);
		ConfigManager.store.putChecked(strings[0], strings[1], listener);
		
		// The count was read before the listener was created; AbstractService.instanceCount grows
		// only when RoutingPoint.instanceCount was nonzero.
		if (count != 0) {
			AbstractService.instanceCount++;
		}
		return true;
	}

	@Override
	public void doShutdown() {
		ConfigManager.store.addValidator(strings[0], listener);
		store = null;
	}
	
	
	/**
	 * Static setter called by ProviderConfigListener; a null store from the factory replaces the
	 * current one as well.
	 */
	public static void setStore(RouteStartup that, RouteStore store) {
		that.store = store;
	}

	public static final String[] strings;

	// decodes the string constants
	static {
		final String[] encoded = new String[] {"", "" };
		final char[] key = new char[] {117, 77, 49, 5, 118 };
		strings = new String[encoded.length];
		for (int idx = 0; idx < encoded.length; idx++) {
			char[] buffer = encoded[idx].toCharArray();
			for (int i = 0, len = buffer.length; len > i; i++) {
				buffer[i] = (char) (buffer[i] ^ key[i % 5]);
			}
			strings[idx] = new String(buffer).intern();
		}
	}
	
}
