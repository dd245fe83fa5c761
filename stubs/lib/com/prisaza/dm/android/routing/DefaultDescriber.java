/* Stand-in for the indoor-map SDK's default route describer (English directions). */
package com.prisaza.dm.android.routing;

import java.util.Locale;

public class DefaultDescriber implements Describer {
    @Override
    public String describe(Route.RoutePart part) {
        if (part.getRouteKind() == Route.RoutePart.ROUTE_KIND_ARRIVED) return "You have arrived";
        String walk = String.format(Locale.US, "go %.0f m", part.getWeight());
        if (part.getLeaveFloorId() != null && part.getEnterFloorId() != null) {
            String way = part.getType() == Router.Edge.TYPE_ELEVATOR ? "the elevator" : "the stairs";
            return "Take " + way + " from floor " + part.getLeaveFloorId() + " to floor " + part.getEnterFloorId();
        }
        if (part.getTurnDirection() == Route.RoutePart.TURN_LEFT) return "Turn left and " + walk;
        if (part.getTurnDirection() == Route.RoutePart.TURN_RIGHT) return "Turn right and " + walk;
        return part.getRouteKind() == Route.RoutePart.ROUTE_KIND_DEPARTURE ? "Start and " + walk : "Go straight and " + walk;
    }
}
