/*
 * Holds the result of one routing request: the raw points and edges, the Route built from them,
 * its length, and one text description per route part. setRoute stores a route and appends a
 * description for each part, so part i and description i line up when the description list started
 * empty. Both index getters return null past the end.
 */
package com.prisaza.dm.android.routing;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Название:  MapRouteInfo
 * Описание:  Класс, содержащий информацию о маршруте, контейнером для
 * хранения точек и звеньев пути
 */


public class MapRouteInfo {
    public static String TAG = "MapRouteInfo";
    public static void lv(String text) { Log.v(TAG, text); }
    public static void li(String text) { Log.i(TAG, text); }
    public static void ld(String str) { Log.d(TAG, str); }

    public Router.Point startPoint = new Router.Point();
    public Router.Point endPoint = new Router.Point();

    public List<Router.Point> points   = new ArrayList<>();
    public List<Router.Edge> edges     = new ArrayList<>();

    public Route route = new Route();

    //длина маршрута
    public double length = 0;

    public List<String> pointDescriptions = new ArrayList<>();


    public List<Router.Edge> getEdges() {
        return edges;
    }

    public Router.Point getEndPoint() {
        return endPoint;
    }

    public double getLength() {
        return length;
    }

    public long pointSetId = -1;
    public List<Long> lineIds = new ArrayList<>();

    /**
     * Counts route parts, not points.
     */
    public long getPathCount() {
        return route.getParts().size();
    }

    public List<Router.Point> getPathPoints() {
        return points;
    }

    /**
     * index selects a route part, and that part's first point is returned; the result is null when
     * index is beyond the parts or the part has no points.
     */
    @Nullable
    public Router.Point getPointAtIndex(int index) {
        if (route.getParts().size() <= index) {
            return null;
        }
        Route.RoutePart part = route.getParts().get(index);
        if (part.getRoutePoints().isEmpty()) {
            return null;
        }
        return part.getFirstPoint();
    }

    @Nullable
    public String getPointDescriptionAtIndex(int index) {
        if (pointDescriptions.size() <= index) {
            return null;
        }
        return pointDescriptions.get(index);
    }

    public List<String> getPointDescriptions() {
        return pointDescriptions;
    }

    public Route getRoute() {
        return route;
    }

    public Router.Point getStartPoint() {
        return startPoint;
    }

    /**
     * Descriptions come from a new DefaultDescriber and are added in part order, without clearing
     * earlier ones.
     */
    public void setRoute(Route buildRoute) {
        route = buildRoute;

        // описание для каждой части маршрута
        Describer describer =  new DefaultDescriber();

        for (Route.RoutePart part : route.getParts()) {
            String pointDesc = describer.describe(part);
            pointDescriptions.add(pointDesc);
        }
    }

    /**
     * Writes the length to the info log, then every point with its z computed as floor times
     * Router.FLOOR_HEIGHT, then the edges and descriptions; it returns Object's default string.
     */
    @Override
    public String toString() {
        li("Route length: " + length);

        li("Points: " +  points.size());
        for (Router.Point pt : points) {
            li("Route point: " + pt + " Map point: { " + pt._x + ", " + pt._y + ", " + (pt._floor * Router.FLOOR_HEIGHT) + " }");
        }

        for (Router.Edge edge : edges) {
            li("Route edge: " + edge);
        }

        for (String str: pointDescriptions) {
            li("Route point description : " + str);
        }

        return super.toString();
    }
}
