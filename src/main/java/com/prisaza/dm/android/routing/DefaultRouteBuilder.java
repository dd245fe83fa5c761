/*
 * Splits a routed path, given as points plus the edges between consecutive points, into route
 * parts. It starts with a departure part and opens a new part whenever the path changes floor,
 * enters or leaves a hall, or turns sharply; it closes with parts marked arrival and arrived. One
 * pass over the points tracks the current part, the weight accumulated into it, the current hall
 * id (0 for none) and whether it is inside a floor transition; each split stores the weight on the
 * closing part and resets it. With a null binder, no hall ids are set and no stands are bound.
 */
package com.prisaza.dm.android.routing;

import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Название: DefaultRouteBuilder
 * Описание: Класс, реализующий интерфейс Router.RouteBuilder,
 * предназначенный для создания маршрута и разбивки его на подмаршруты
 * (RoutePart).
 */

public class DefaultRouteBuilder implements Router.RouteBuilder {
    public static final String LOG_TAG = "DefaultRouteBuilder";
    public static void lv(String text) { Log.v(LOG_TAG, text); }
    public static void ld(String str) { Log.d(LOG_TAG, str); }
    public static void li(String text) { Log.i(LOG_TAG, text); }



    public static final double kMaxStandDist = 20;
    /**
     * This value is passed as maxTurnAngle, so Math.cos is applied to it: the default threshold is
     * cos(0.5 rad) ≈ 0.878, meaning any direction change beyond about 28.6 degrees counts as a
     * turn.
     */
    public static final double kMaxTurnAngleCos = .5; ///косинус угла поворота
    /**
     * Both the weight accumulated in the part and the next edge must reach this value before a
     * turn is considered.
     */
    public static final double kMinWalkWeight = 1;

    public DefaultRouteBuilder() {
        this(kMaxStandDist);
    }

    public DefaultRouteBuilder(double maxStandDist) {
        this(maxStandDist, kMinWalkWeight);
    }

    public DefaultRouteBuilder(double maxStandDist, double minWalkWeight) {
        this(maxStandDist, minWalkWeight, kMaxTurnAngleCos);
    }

    /**
     * maxTurnAngle is in radians; only its cosine is kept.
     */
    public DefaultRouteBuilder(double maxStandDist, double minWalkWeight, double maxTurnAngle) {
        _maxStandDist = maxStandDist;
        _minWalkWeight = minWalkWeight;
        _maxTurnAngleCos = Math.cos(maxTurnAngle);
    }


    /**
     * Needs at least one edge when there are two or more points; edges[k] is the edge from
     * points[k] to points[k+1].
     */
    public Route buildRoute(Router.Binder binder,
            Router.Point[] points, Router.Edge[] edges) {
        Route route = new Route();

        // Fewer than two points give a route with no parts.
        if (points.length < 2) {
            return route;
        }

        // One set is shared by every bindToStand call for this route, so whatever the binder
        // records in it carries across parts.
        Set<Long> vertices = new HashSet<>();

        Route.RoutePart routePart = new Route.RoutePart();
        routePart.setRouteKind(Route.RoutePart.ROUTE_KIND_DEPARTURE);

        route.addPart(routePart);

        Router.Point point0 = points[0];

        routePart.addPoint(point0);

        // A hall id of 0 means the point is not in a hall.
        Long bindResult0 = bindToHall(binder, point0);
        long hallId1;
        if (bindResult0 == null) {
            hallId1 = 0;
        } else {
            hallId1 = bindResult0;
        }
        bindToStand(binder, point0, vertices, routePart);

        Router.Point point1 = points[1];
        routePart.addPoint(point1);
        boolean skipHalls = false;

        Router.Edge edge = edges[0];
        double edgeWeight = edge.getWeight();
        // A first edge that changes floor closes the departure part as a transition, recording
        // both floors and the edge type, and the next part starts without a stand binding.
        if (point0._floor != point1._floor) {
            // if transition to another floor do not bind to stand
            skipHalls = true;
            routePart.setWeight(edgeWeight);
            routePart.setLeaveFloorId(point0._floor);
            routePart.setEnterFloorId(point1._floor);
            routePart.setType(edge.getType());
            routePart = new Route.RoutePart(); //start new part
            route.addPart(routePart);
            edgeWeight = 0; // reset weight
        } else {
            Long bindResult1 = bindToHall(binder, point1);
            // Point 1 is outside any hall; if point 0 was in one, the departure part ends there
            // with its leave hall set.
            if (bindResult1 == null) {

                if (hallId1 != 0) {
                    routePart.setWeight(edgeWeight);
                    bindToStand(binder, point1, vertices, routePart);
                    routePart.setLeaveHallId(hallId1);
                    routePart = new Route.RoutePart(); //start new part
                    route.addPart(routePart);
                    edgeWeight = 0; // reset weight
                    hallId1 = 0;
                }

            } else {
                long vertex1 = bindResult1;

                // Entering a different hall (including from outside, where hallId1 is 0) ends the
                // departure part with both the leave and the enter hall ids.
                if (hallId1 != vertex1) {
                    routePart.setWeight(edgeWeight);
                    bindToStand(binder, point1, vertices, routePart);
                    routePart.setLeaveHallId(hallId1);
                    routePart.setEnterHallId(vertex1);
                    routePart = new Route.RoutePart(); //start new part
                    route.addPart(routePart);
                    edgeWeight = 0; // reset weight
                }
                hallId1 = vertex1;
            }

        }

        /// идем до конца маршрута
        /// добавляем points в route
        for (int i = 2; i < points.length; i++) {

            // Clamped so that a short edges array reuses its last edge; for example, 4 points with
            // 2 edges take edges[1] for both i = 2 and i = 3.
            Router.Edge nextEdge = edges[Math.min(i - 1, edges.length - 1)];

            Router.Point point2 = points[i];
            if (point1._floor != point2._floor) {
                // if transition to another floor do not bind to stand
                if (!skipHalls) {
                    // On the first floor change after walking, the walking part is closed and a
                    // transition part begins at point1.
                    routePart.setWeight(edgeWeight);
                    routePart = new Route.RoutePart(); //start new part
                    route.addPart(routePart);

                    routePart.addPoint(point1);

                    ///begin route
                    routePart.setLeaveFloorId(point1._floor);
                    routePart.setEnterFloorId(point2._floor);
                    routePart.setType(nextEdge.getType());
                    edgeWeight = 0; // reset weight
                    skipHalls = true;
                }

                // Already in a transition, an edge of a different type puts the floors and that
                // type on the current part and starts a new part at point1.
                if (nextEdge.getType() != routePart.getType()) {
                    routePart.setWeight(edgeWeight); //put weight on last part

                    routePart.setLeaveFloorId(point1._floor);
                    routePart.setEnterFloorId(point2._floor);

                    routePart.setType(nextEdge.getType());

                    routePart = new Route.RoutePart(); //start new part
                    route.addPart(routePart);

                    routePart.addPoint(point1);

                    edgeWeight = 0; // reset weight
                }
            } else { // same floor

                // Back on one floor after a transition, the transition part takes its weight and
                // arrival floor, and hall tracking restarts from point1's hall.
                if (skipHalls) {
                    skipHalls = false;

                    routePart.setWeight(edgeWeight);
                    routePart.setEnterFloorId(point1._floor);

                    routePart = new Route.RoutePart(); //start new part
                    route.addPart(routePart);
                    routePart.addPoint(point1);

                    Long bindResult1 = bindToHall(binder, point1);
                    if (bindResult1 == null) {
                        hallId1 = 0;
                    } else {
                        hallId1 = bindResult1;
                    }
                    edgeWeight = 0; // reset weight
                }


                // make turn if needed
                boolean turned = false;
                // Turns are checked only when both the edge ahead and the weight walked in this
                // part reach _minWalkWeight.
                if ((nextEdge.getWeight() >= _minWalkWeight) && (edgeWeight >= _minWalkWeight)) {
                    // check angle
                    Router.Point u = new Router.Point(point1._x - point0._x, point1._y - point0._y);
                    Router.Point v = new Router.Point(point2._x - point1._x, point2._y - point1._y);

                    double dotProduct = u._x * v._x + u._y * v._y;
                    double crossProduct = u._y * v._x - u._x * v._y;
                    // Cosine between the incoming segment u and the outgoing segment v. For
                    // u=(1,0) and v=(0,1) it is 0, which is at or below 0.878, so this counts as a
                    // turn; the cross product 0*0 - 1*1 = -1 then selects TURN_LEFT. A zero-length
                    // segment gives NaN, which fails the comparison, so no turn is made.
                    double angle = dotProduct / (Math.sqrt(u._x * u._x + u._y * u._y) * Math.sqrt(v._x * v._x + v._y * v._y));

                    if (angle <= _maxTurnAngleCos) {
                        turned = true;

                        if (edgeWeight >= _minWalkWeight) {
                            routePart.setWeight(edgeWeight);

                            routePart = new Route.RoutePart(); //start new part
                            route.addPart(routePart);

                            routePart.addPoint(point1);
                            edgeWeight = 0; // reset weight
                        }

                        if (crossProduct > 0) {
                            routePart.setTurnDirection(Route.RoutePart.TURN_RIGHT);
                        } else {
                            routePart.setTurnDirection(Route.RoutePart.TURN_LEFT);
                        }
                    }
                }

                Long bindResult2 = bindToHall(binder, point2);

                // point2 is in a hall. A change of hall id closes the current part at point1,
                // unless a turn has just done so; in that case the new part only records the leave
                // and enter halls.
                if (bindResult2 != null) {
                    long hallId2 = bindResult2;
                    if (hallId2 != hallId1) {
                        if (!turned) {

                            routePart.setWeight(edgeWeight);
                            bindToStand(binder, point1, vertices, routePart);

                            routePart.setLeaveHallId(hallId1);

                            routePart = new Route.RoutePart(); //start new part
                            route.addPart(routePart);

                            routePart.setEnterHallId(hallId2);

                            routePart.addPoint(point1);

                            edgeWeight = 0; // reset weight
                        } else {
                            routePart.setLeaveHallId(hallId1);
                            routePart.setEnterHallId(hallId2);

                        }
                    }
                    hallId1 = hallId2;

                } else {

                    // Going from a hall to no hall splits the same way, with only the leave hall
                    // recorded.
                    if (hallId1 != 0) { //happend only if previous point was valid hall inner and now it is street
                        if (!turned) {
                            routePart.setWeight(edgeWeight);
                            bindToStand(binder, point1, vertices, routePart);
                            routePart = new Route.RoutePart(); //start new part
                            route.addPart(routePart);
                            routePart.setLeaveHallId(hallId1);
                            routePart.addPoint(point1);
                            edgeWeight = 0; // reset weight
                        } else {
                            routePart.setLeaveHallId(hallId1);
                        }
                        hallId1 = 0;
                    }
                }
            }

            // The edge from point1 to point2 is added after any split, so it counts toward the
            // part that now holds point2.
            edgeWeight += nextEdge.getWeight();
            routePart.addPoint(point2);

            point0 = point1;
            point1 = point2;
        }

        // The last walking part is marked as arrival only if weight was accumulated into it since
        // the last split.
        if (edgeWeight > 0) {
            routePart.setWeight(edgeWeight);
            routePart.setRouteKind(Route.RoutePart.ROUTE_KIND_ARRIVAL); //last part
        }

        // add arrived part
        routePart = new Route.RoutePart();

        // A part holding only the final point is always appended, so two points give at least two
        // parts.
        route.addPart(routePart);
        routePart.setRouteKind(Route.RoutePart.ROUTE_KIND_ARRIVED); //last part
        routePart.addPoint(points[points.length-1]);

        return route;
    }

    @Override
    public Route buildRoute(Router.Binder binder,
            List<Router.Point> points, List<Router.Edge> edges) {
        // Null lists give an empty route rather than an exception.
        if (points == null || edges == null) return new Route();
        return buildRoute(binder, points.toArray(new Router.Point[0]), edges.toArray(new Router.Edge[0]));
    }


    /**
     * Returns null when there is no binder; otherwise the binder receives the point, the shared
     * vertex set and the current part.
     */
    private Long bindToStand(Router.Binder binder, Router.Point point, Set<Long> vertices,
            Route.RoutePart routePart) {
        Long bindResult = null;
        if (binder != null) {
            bindResult = binder.BindToStand(point, vertices, routePart);
        }
        return bindResult;
    }

    /**
     * A null result, from the binder or from having no binder, is read as not being in a hall.
     */
    private Long bindToHall(Router.Binder binder, Router.Point point) {
        if (binder == null) return null;
        return binder.BindToHall(point);
    }

    public double _maxStandDist;
    public double _minWalkWeight;
    public double _maxTurnAngleCos;
}
