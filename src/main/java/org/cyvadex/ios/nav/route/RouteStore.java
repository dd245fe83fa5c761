package org.cyvadex.ios.nav.route;

/**
 * Marker type for route stores.
 */
public interface RouteStore {
	
}
