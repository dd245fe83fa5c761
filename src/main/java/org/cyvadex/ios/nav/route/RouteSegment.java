package org.cyvadex.ios.nav.route;

/**
 * Base type of the entries kept by a route store.
 */
public abstract class RouteSegment {
	
}
