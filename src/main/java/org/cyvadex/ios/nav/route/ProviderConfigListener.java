/*
 * Accepts every checked config value after turning it into a route store through RouteStoreFactory
 * and handing that store to the owning RouteStartup.
 */
package org.cyvadex.ios.nav.route;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ProviderConfigListener implements ValueChecker {

	public final RouteStartup owner;

	public ProviderConfigListener(RouteStartup routeStartup) {
		owner = routeStartup;
	}

	@Override
	public boolean check(String key, String value) {
		RouteStartup.setStore(owner, RouteStoreFactory.createStore(value));
		return true;
	}
	
}
