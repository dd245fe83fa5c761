package org.cyvadex.ios.nav.route;

/**
 * Marker type for route services.
 */
public interface RouteService {
	
}
