/*
 * Cuts a route, given as points plus the edges between them, into RoutePart segments for display
 * or guidance. The segments are same-floor walks, floor-transition runs and, when a building id is
 * known for a point, pieces split at building changes. splitPath walks the points once, adding
 * each point to the current part and keeping its weight as the edge weights summed since that part
 * began. Each new part is appended to the result before it is filled, and it starts at the
 * previous point, so neighbouring parts share an end point.
 */
package com.prisaza.dm.android.utils;

import android.util.Log;

import com.prisaza.dm.android.routing.Route.RoutePart;
import com.prisaza.dm.android.routing.Router.Edge;
import com.prisaza.dm.android.routing.Router.Point;

import java.util.ArrayList;
import java.util.List;

public class RouteSplitter {

    public static final String TAG = "sdk::RouteSplitter";

    /**
     * Thin wrappers over android.util.Log using this class's TAG.
     */
    public static void ld(String msg) {
        Log.d(TAG, msg);
    }

    public static void le(String msg) {
        Log.e(TAG, msg);
    }

    public static void lw(String msg) {
        Log.w(TAG, msg);
    }

    public static void li(String msg) {
        Log.i(TAG, msg);
    }

    public static Long bindToBuilding(Scene scene, Point point) {
        return bindToType(scene, point, 0);
    }

    public static Long bindToRoom(Scene scene, Point point) {
        return bindToType(scene, point, 6);
    }

    public static Long bindToType(Scene scene, Point point, int type) {
        return null;
    }

    /**
     * Null lists give an empty result; otherwise the lists are copied into arrays for the array
     * overload.
     */
    public static List<RoutePart> splitPath(Scene scene, List<Point> path, List<Edge> edges) {
        if (path == null || edges == null)
            return new ArrayList<RoutePart>();

        Point[] pathvec = new Point[path.size()];
        pathvec = path.toArray(pathvec);

        Edge[] edgevec = new Edge[edges.size()];
        edgevec = edges.toArray(edgevec);

        return splitPath(scene, pathvec, edgevec);
    }

    /// пример маршрута
    ///
    /// [*    [*   *] [*                   *   *] [*]*] *
    ///  [1 ] [2 ] [3] [4                   5   6] [7]8
    ///  ----outdoor---][           indoor           ]
    ///  [   bd 0    ] [-- bd 1 --]          [- bd 2-]
    public static List<RoutePart> splitPath(Scene scene, Point[] path, Edge[] edges) {
        // Precondition: edges[i] joins path[i] and path[i+1], so edges needs at least path.length
        // - 1 entries.
        ArrayList<RoutePart> routeParts = new ArrayList<RoutePart>();

        int routeNodeCount = path.length;

        // A single point or an empty path makes no parts.
        if (routeNodeCount < 2)
            return routeParts;

        RoutePart part;

        {
            part = new RoutePart();

            // mark first part
            routeParts.add(part);

            // Two points give one part with the single edge's weight and type, and a room id bound
            // from the end point.
            if (routeNodeCount == 2) {
                // special case
                for (Point p : path)
                    part.addPoint(p);

                part.setWeight(edges[0].getWeight());
                part.setType(edges[0].getType());
                part.setRoomId(bindToRoom(scene, path[routeNodeCount - 1]));
            } else {
                Point prevPoint = path[0];
                Edge prevEdge = edges[0];

                part.addPoint(prevPoint);

                // previous floor id
                // needed to detect floor transitions
                int prevFloorId = prevPoint.getFloor();
                int prevEdgeType = prevEdge.getType();

                // previous building id
                Long prevBuilding = bindToBuilding(scene, prevPoint);

                // The weight of the current part, reset whenever a new part begins.
                double curLen = 0.0;

                // True while consecutive points keep changing floor, so a run of floor changes
                // becomes one transition part.
                boolean floorTransit = false;

                {
                    int max = routeNodeCount - 1;
                    // Example: floors 1,1,2,2 give a floor-1 walk ending at point 2 projected onto
                    // floor 1, then a transition from point 1 to point 2, then a floor-2 walk from
                    // point 2 to point 3.
                    for (int i = 1; i <= max; i++) {
                        Point cur = path[i];
                        Edge e = edges[i - 1];

                        // Added before branching; branches that open a new part overwrite it with
                        // just this edge's weight.
                        curLen += e.getWeight();

                        int floorId = cur.getFloor();
                        int edgeType = e.getType();

                        // current building id
                        Long curBuilding = bindToBuilding(scene, cur);

                        if (floorId == prevFloorId) {
                            // case when floor transition has ended
                            if (floorTransit) {
                                floorTransit = false;

                                // The new part starts at prevPoint, so only the edge from
                                // prevPoint to cur counts toward it.
                                curLen = e.getWeight();

                                part.setEnterFloorId(prevFloorId);

                                // start new part
                                part = new RoutePart();
                                routeParts.add(part);

                                part.addPoint(prevPoint);
                            } else if (curBuilding != null) {
                                // then check new bid
                                // if building was changed
                                if (!curBuilding.equals(prevBuilding)) {
                                    part.setLeaveBuildingId(prevBuilding);
                                    part.setEnterBuildingId(curBuilding);
                                    //normal case: generate next building segment
                                    //(indoor-indoor transport between buildings)
                                    //ensure we have next points

                                    if (i < max) {
                                        part.addPoint(cur);
                                        part.setWeight(curLen);

                                        curLen = 0.0;

                                        // cur is added to this new part below with weight 0,
                                        // making it the shared boundary point.
                                        part = new RoutePart();
                                        routeParts.add(part);
                                    }
                                }
                            }
                        } else {
                            // floor changed

                            if (!floorTransit) {
                                //prev part is ended here
                                floorTransit = true;

                                // Closes the walking part at cur's x and y but on the old floor,
                                // so that part stays on one floor.
                                part.addPoint(new Point(cur.getX(), cur.getY(), prevFloorId));
                                part.setLeaveFloorId(prevFloorId);

                                // start transition part
                                part = new RoutePart();
                                routeParts.add(part);

                                part.addPoint(prevPoint);
                                part.setType(edgeType);

                                // The transition part's weight starts at the edge that changes
                                // floor.
                                curLen = e.getWeight();

                                // set new id
                                prevFloorId = floorId;
                            } else {
                                // special case: edge type changes during a floor transition
                                if (edgeType != prevEdgeType) {
                                    part.setEnterFloorId(prevFloorId);

                                    part = new RoutePart();
                                    routeParts.add(part);

                                    part.addPoint(prevPoint);

                                    part.setLeaveFloorId(prevFloorId);
                                    part.setType(edgeType);
                                    prevEdgeType = edgeType;

                                    // set new floor id
                                    prevFloorId = floorId;

                                    curLen = e.getWeight();
                                } else {
                                    // set new id
                                    prevFloorId = floorId;
                                }
                            }
                        }

                        // Every iteration ends by adding cur to whichever part is now current.
                        part.addPoint(cur);
                        part.setWeight(curLen);

                        // A point with no building keeps the last known one, so unbound points do
                        // not trigger a building split.
                        if (curBuilding != null)
                            prevBuilding = curBuilding;

                        prevPoint = cur;
                    }
                }
            }
        }

        return routeParts;
    }

    /**
     * A non-static inner class, so an instance needs an enclosing RouteSplitter instance; here it
     * is only passed through to the bind methods.
     */
    public class Scene {

    }
}
