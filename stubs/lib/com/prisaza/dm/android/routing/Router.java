/*
 * Stand-in for the indoor-map SDK's native router (libhdmmapcore). It routes over the graph handed to
 * setGraph (points and edges of the map's routing data, given by RouteInitTask): the route between two
 * points goes from each to its nearest graph point on the same floor, then along the shortest path
 * (Dijkstra, edge weight = length in metres, a floor counting FLOOR_HEIGHT); DefaultRouteBuilder splits it.
 */
package com.prisaza.dm.android.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Router {
    public static final float FLOOR_HEIGHT = 4f;

    private static List<Point> graphPoints = new ArrayList<>();
    private static List<Edge> graphEdges = new ArrayList<>();

    public static class Point {
        public double _x, _y;
        public int _floor;

        public Point() { }

        public Point(double x, double y) { this(x, y, 0); }

        public Point(double x, double y, int floor) {
            _x = x;
            _y = y;
            _floor = floor;
        }

        public double getX() { return _x; }

        public double getY() { return _y; }

        public int getFloor() { return _floor; }

        double distanceTo(Point o) {
            double dz = (o._floor - _floor) * FLOOR_HEIGHT;
            return Math.sqrt((o._x - _x) * (o._x - _x) + (o._y - _y) * (o._y - _y) + dz * dz);
        }

        @Override
        public String toString() { return "Point(" + _x + ", " + _y + ", floor " + _floor + ")"; }
    }

    public static class Edge {
        public static final int TYPE_WALK = 0, TYPE_STAIRS = 1, TYPE_ELEVATOR = 2;
        public final int from, to, type;
        public final double weight;

        public Edge(int from, int to, double weight, int type) {
            this.from = from;
            this.to = to;
            this.weight = weight;
            this.type = type;
        }

        public double getWeight() { return weight; }

        public int getType() { return type; }

        @Override
        public String toString() { return "Edge(" + from + " -> " + to + ", " + weight + " m, type " + type + ")"; }
    }

    public interface Binder {
        Long BindToHall(Point point);

        Long BindToStand(Point point, Set<Long> vertices, Route.RoutePart part);
    }

    public interface RouteBuilder {
        Route buildRoute(Binder binder, List<Point> points, List<Edge> edges);
    }

    /** The routing graph: edges name their points by index; a negative weight means the points' distance. */
    public static synchronized void setGraph(List<Point> points, List<Edge> edges) {
        graphPoints = new ArrayList<>(points);
        graphEdges = new ArrayList<>();
        for (Edge e : edges) {
            double w = e.weight >= 0 ? e.weight : points.get(e.from).distanceTo(points.get(e.to));
            graphEdges.add(new Edge(e.from, e.to, w, e.type));
        }
    }

    private static int nearest(Point p) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int pass = 0; pass < 2 && best < 0; pass++) {
            for (int i = 0; i < graphPoints.size(); i++) {
                Point g = graphPoints.get(i);
                if (pass == 0 && g._floor != p._floor) continue;
                double d = g.distanceTo(p);
                if (d < bestD) {
                    bestD = d;
                    best = i;
                }
            }
        }
        return best;
    }

    /** Shortest path of graph point indices from a to b, with the edge taken to each; null when b is not reached. */
    private static List<int[]> shortest(int a, int b) {
        int n = graphPoints.size();
        double[] dist = new double[n];
        int[] prevEdge = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prevEdge, -1);
        dist[a] = 0;
        for (int k = 0; k < n; k++) {
            int u = -1;
            for (int i = 0; i < n; i++) if (!done[i] && (u < 0 || dist[i] < dist[u])) u = i;
            if (u < 0 || dist[u] == Double.MAX_VALUE) break;
            done[u] = true;
            for (int e = 0; e < graphEdges.size(); e++) {
                Edge edge = graphEdges.get(e);
                int v = edge.from == u ? edge.to : edge.to == u ? edge.from : -1;
                if (v >= 0 && dist[u] + edge.weight < dist[v]) {
                    dist[v] = dist[u] + edge.weight;
                    prevEdge[v] = e;
                }
            }
        }
        if (dist[b] == Double.MAX_VALUE) return null;
        List<int[]> path = new ArrayList<>();
        for (int v = b; v != a; ) {
            Edge e = graphEdges.get(prevEdge[v]);
            path.add(0, new int[]{v, prevEdge[v]});
            v = e.from == v ? e.to : e.from;
        }
        path.add(0, new int[]{a, -1});
        return path;
    }

    /** The route from start to end; without a graph or a connection it has no parts. */
    public static synchronized MapRouteInfo CalculateRouteBetweenPoints(Point start, Point end) {
        MapRouteInfo info = new MapRouteInfo();
        info.startPoint = start;
        info.endPoint = end;
        int a = nearest(start), b = nearest(end);
        List<int[]> path = a < 0 || b < 0 ? null : shortest(a, b);
        if (path == null) return info;
        info.points.add(start);
        Point last = start;
        for (int[] step : path) {
            Point p = graphPoints.get(step[0]);
            Edge e = step[1] < 0 ? null : graphEdges.get(step[1]);
            info.edges.add(new Edge(info.points.size() - 1, info.points.size(), last.distanceTo(p), e == null ? Edge.TYPE_WALK : e.type));
            info.points.add(p);
            last = p;
        }
        info.edges.add(new Edge(info.points.size() - 1, info.points.size(), last.distanceTo(end), Edge.TYPE_WALK));
        info.points.add(end);
        for (Edge e : info.edges) info.length += e.weight;
        info.setRoute(new DefaultRouteBuilder().buildRoute(null, info.points, info.edges));
        return info;
    }

    /** Visits the points nearest-first from start; fills their indices and the route points walked. */
    public static synchronized void FindGreedyTSPPath(Point start, List<Point> points, List<Integer> visited, List<Point> route) {
        Point at = start;
        boolean[] seen = new boolean[points.size()];
        for (int k = 0; k < points.size(); k++) {
            int best = -1;
            double bestLength = Double.MAX_VALUE;
            MapRouteInfo bestInfo = null;
            for (int i = 0; i < points.size(); i++) {
                if (seen[i]) continue;
                MapRouteInfo info = CalculateRouteBetweenPoints(at, points.get(i));
                double length = info.points.isEmpty() ? at.distanceTo(points.get(i)) : info.length;
                if (length < bestLength) {
                    bestLength = length;
                    best = i;
                    bestInfo = info;
                }
            }
            seen[best] = true;
            visited.add(best);
            route.addAll(bestInfo.points);
            at = points.get(best);
        }
    }

    /** The whole graph, one part of two points an edge. */
    public static synchronized Route GetWholeGraph() {
        Route route = new Route();
        for (Edge e : graphEdges) {
            Route.RoutePart part = new Route.RoutePart();
            part.addPoint(graphPoints.get(e.from));
            part.addPoint(graphPoints.get(e.to));
            part.setWeight(e.weight);
            part.setType(e.type);
            route.addPart(part);
        }
        return route;
    }
}
