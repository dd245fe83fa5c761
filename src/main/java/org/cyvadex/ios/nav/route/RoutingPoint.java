/*
 * Three-dimensional position built from a Site that also carries the static counter instanceCount,
 * which the route and startup classes read.
 */
package org.cyvadex.ios.nav.route;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;

public class RoutingPoint extends Position3D {

	public static int instanceCount;
	
	public RoutingPoint(Site site) {
		super(site);
	}	

	public static final long serialVersionUID = 1L;

	
}
