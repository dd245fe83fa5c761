/* Stand-in for the indoor-map SDK's route: its parts (walks, turns, floor changes, arrival), built by DefaultRouteBuilder. */
package com.prisaza.dm.android.routing;

import java.util.ArrayList;
import java.util.List;

public class Route {
    private final ArrayList<RoutePart> parts = new ArrayList<>();

    public void addPart(RoutePart part) { parts.add(part); }

    public ArrayList<RoutePart> getParts() { return parts; }

    public static class RoutePart {
        public static final int ROUTE_KIND_WALK = 0, ROUTE_KIND_DEPARTURE = 1, ROUTE_KIND_ARRIVAL = 2, ROUTE_KIND_ARRIVED = 3;
        public static final int TURN_NONE = 0, TURN_LEFT = 1, TURN_RIGHT = 2;

        private final List<Router.Point> points = new ArrayList<>();
        private int routeKind = ROUTE_KIND_WALK, type = Router.Edge.TYPE_WALK, turnDirection = TURN_NONE;
        private double weight;
        private Integer leaveFloorId, enterFloorId;
        private Long leaveHallId, enterHallId, leaveBuildingId, enterBuildingId, roomId;

        public void addPoint(Router.Point p) { points.add(p); }

        public List<Router.Point> getRoutePoints() { return points; }

        public Router.Point getFirstPoint() { return points.get(0); }

        public int getFloor() { return points.isEmpty() ? 0 : points.get(0).getFloor(); }

        public int getRouteKind() { return routeKind; }

        public void setRouteKind(int kind) { routeKind = kind; }

        public int getType() { return type; }

        public void setType(int type) { this.type = type; }

        public double getWeight() { return weight; }

        public void setWeight(double weight) { this.weight = weight; }

        public int getTurnDirection() { return turnDirection; }

        public void setTurnDirection(int direction) { turnDirection = direction; }

        public Integer getLeaveFloorId() { return leaveFloorId; }

        public void setLeaveFloorId(int id) { leaveFloorId = id; }

        public Integer getEnterFloorId() { return enterFloorId; }

        public void setEnterFloorId(int id) { enterFloorId = id; }

        public Long getLeaveHallId() { return leaveHallId; }

        public void setLeaveHallId(Long id) { leaveHallId = id; }

        public Long getEnterHallId() { return enterHallId; }

        public void setEnterHallId(Long id) { enterHallId = id; }

        public void setLeaveBuildingId(Long id) { leaveBuildingId = id; }

        public void setEnterBuildingId(Long id) { enterBuildingId = id; }

        public void setRoomId(Long id) { roomId = id; }

        @Override
        public String toString() {
            return "RoutePart(kind " + routeKind + ", type " + type + ", " + points.size() + " points, " + weight + " m)";
        }
    }
}
