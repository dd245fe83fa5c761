/*
 * Route store holding two empty, mutable lists of route segments, points and routes. Its
 * constructor raises RoutingPoint.instanceCount by one, from the value read at entry, only when
 * AbstractService.instanceCount is nonzero.
 */
package org.cyvadex.ios.nav.route;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.startup.AbstractService;

public class RouteStoreImpl implements RouteStore {

	public final List<RouteSegment> points;
	
	public final List<RouteSegment> routes;
	
	public RouteStoreImpl() {
		final int count = RoutingPoint.instanceCount;
		points = new ArrayList<RouteSegment>();
		routes = new ArrayList<RouteSegment>();
		
		if (AbstractService.instanceCount != 0) {
			RoutingPoint.instanceCount = count + 1;
		}
	}
	
}
