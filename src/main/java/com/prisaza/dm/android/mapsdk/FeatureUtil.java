package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.util.Log;

import com.prisaza.dm.android.mapsdk.jni.NativeAPIProvider;
import com.prisaza.dm.android.routing.MapRouteInfo;
import com.prisaza.dm.android.routing.Route;
import com.prisaza.dm.android.routing.Router;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bridges the Java map API and the native core. Inputs are in API coordinates and are projected to
 * display coordinates before routing; route output is rebuilt from floor indices.
 */
public class FeatureUtil {
    /** Class name prefix for debug outputs */
    public static final String TAG = "sdk::FeatureUtil";

    /** Reference to the projection util class */
    public ProjectDisplayUtil projectDisplayUtil = new ProjectDisplayUtil();

    /**
     *  Converts a HDMVec3 to a Router.Point.
     */
    private Router.Point toRouterPoint(HDMVec3 point) {
        // Math.floor rounds negative heights down. With a floor height of 4, z = 9 gives floor 2,
        // and z = -1 gives floor -1.
        return new Router.Point(point.getX(), point.getY(),
                (int) Math.floor(point.getZ() / NativeAPIProvider.getInstance().mapFloorHeight()));
    }

    /**
     * import meshes and json features into the map
     * @param geoJsonFile full path including name of the json file that should be copied to the map
     * @param context
     * @return long array containing the ids of the new objects
     */
    public long[] addFeaturesFrom(String geoJsonFile, Context context) {
        // Every failure path returns an empty array instead of throwing, so callers must treat
        // length 0 as "nothing added".
        if (geoJsonFile == null) {
            Log.e(TAG, "addFeaturesFrom geojson file is null!");
            return new long[0];
        }

        // path to the json/mesh file(s)
        String path = "";
        // The asset directory is the part before the last separator. "maps/venue.json" gives
        // "maps"; a bare "venue.json" gives the asset root "".
        if (geoJsonFile.contains(File.separator)) {
            path = geoJsonFile.substring(0, geoJsonFile.lastIndexOf(File.separator));
        }

        Log.i(TAG, "addFeaturesFrom: path is: " + path);
        // collect all json file/s and meshes in the path to copy from the apk to cache dir
        String[] files;
        try {
            // Every asset in that directory is copied, not just the json, so meshes it references
            // sit beside it in the cache.
            files = context.getAssets().list(path);
        } catch (IOException e) {
            e.printStackTrace();
            return new long[0];
        }

        // handle all meshes and json files and build cache dir if necessary
        File cacheDir = new File(context.getCacheDir() + File.separator + path + File.separator);
        if (!cacheDir.exists()) {
            // A failed mkdirs is only logged. Opening the output file below then fails, and the
            // method returns an empty array.
            if (!cacheDir.mkdirs()) {
                Log.e(TAG, "Can not write to cache dir. No permissions given?");
            }
        }
        String fileName;
        int i = 0;
        while(i < files.length) {
            fileName = files[i];
            File file = new File(context.getCacheDir() + File.separator + path + File.separator + fileName);
            // A file already in the cache is kept as is. An asset changed later is not recopied
            // while the cached copy exists.
            if (!file.exists()) {
                try {
                    Log.i(TAG, "Copying json/mesh file: " + file.getPath());
                    InputStream is = context.getAssets().open(path.isEmpty() ? fileName : path + File.separator + fileName);
                    // Copy the asset in chunks to a file in the cache directory
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    is.close();
                    fos.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error while copying json file(s) and meshes to cache dir. ");
                    e.printStackTrace();
                    return new long[0];
                }
            }
            ++i;
        }

        // load json file into the map
        String filePath = geoJsonFile;
        // A leading separator is forced so the join below works. "maps/venue.json" loads from
        // <cacheDir>/maps/venue.json, the same place the copy loop wrote it.
        if (!filePath.startsWith(File.separator)) {
            filePath = File.separator + filePath;
        }

        // check that the file exists in the cache dir
        File loadFile = new File(context.getCacheDir().getPath() + filePath);
        if (!loadFile.exists()) {
            Log.e(TAG, "Error while loading json file. File was not found in cache dir: " + loadFile.getPath());
            return new long[0];
        }

        // Returns whatever ids the native layer produced for this file.
        return NativeAPIProvider.getInstance().addFeaturesFrom(loadFile.getPath());
    }

    /**
     * compose a HDMRoutingPathFeature with a calculated route between the two
     * given points(start, endpoint)
     * @param point1 first point(start point) of the route
     * @param point2 last point(endpoint) of the route
     * @return the feature wrapping the calculated route
     */
    public HDMRoutingPathFeature calculateRouteBetweenPoints(HDMVec3 point1, HDMVec3 point2) {
        HDMVec3 p1Vec3 = projectDisplayUtil.projectApiToDisplayCoordinate(point1);
        HDMVec3 p2Vec3 = projectDisplayUtil.projectApiToDisplayCoordinate(point2);
        // Math.floor rounds negative heights down, as in toRouterPoint and
        // createRoutingLineFeature. z = -1 with floor height 4 gives floor -1 here.
        Router.Point p1 = new Router.Point(p1Vec3.getX(), p1Vec3.getY(),
                (int) Math.floor(p1Vec3.getZ() / NativeAPIProvider.getInstance().mapFloorHeight()));
        Router.Point p2 = new Router.Point(p2Vec3.getX(), p2Vec3.getY(),
                (int) Math.floor(p2Vec3.getZ() / NativeAPIProvider.getInstance().mapFloorHeight()));

        MapRouteInfo info = Router.CalculateRouteBetweenPoints(p1, p2);
        return new HDMRoutingPathFeature(info);
    }

    /**
     * Calculates a tour between all points in the given list. The calculation of the tour starts at
     * the first point in the list. The index values of the points
     * are equal to the positions of the appropriate point in the list.
     * @param hdmPoints positions of the points that are used in the calculation of the tour.
     * @return List<Integer> with all indices sorted in the order, in which the points must be
     * visited when following the calculated tour.
     */
    public List<Integer> calculateTourBetweenPoints(List<HDMVec3> hdmPoints) {
        // Precondition: hdmPoints has at least one element, because get(0) throws on an empty
        // list. A single point yields [0].
        ArrayList<Router.Point> points = new ArrayList<>();
        // first point is the start point
        Router.Point start = toRouterPoint(projectDisplayUtil.projectApiToDisplayCoordinate(hdmPoints.get(0)));
        for (int i = 1; i < hdmPoints.size(); ++i) {
            Router.Point point = toRouterPoint(projectDisplayUtil.projectApiToDisplayCoordinate(hdmPoints.get(i)));
            points.add(point);
        }
        ArrayList<Router.Point> routeToTheVisitedPoint = new ArrayList<>();
        ArrayList<Integer> visitedPoints = new ArrayList<>();
        // The router sees only the points after the start, so the indices it returns are one lower
        // than positions in hdmPoints.
        Router.FindGreedyTSPPath(start, points, visitedPoints, routeToTheVisitedPoint);
        // add the start point index at the first position in the list
        visitedPoints.add(0, 0);

        // Example: for [A, B, C] the router gets [B, C] and may return [1, 0]. After the start
        // index is inserted and shifted this becomes [0, 2, 1].
        for(int i = 1; i < visitedPoints.size(); i++) {
            // +1 because we add the startpoint at the beginning and the index must be again equal
            // to the line position
            visitedPoints.set(i, visitedPoints.get(i) + 1);
        }
        return visitedPoints;
    }

    /**
     * This method creates a custom object of type line.
     * <p>
     * @param linePoints positions of the line points in map coordinates
     * @param featureIdentifier identifier of the feature
     * @return returns the id of the created object
     *
     */
    public long createCustomLineFeature(HDMVec3[] linePoints, String featureIdentifier) {
        // Coordinates are passed without projection, so they must already be display coordinates.
        // They are flattened as x,y,z triples; two points give 6 doubles, and the point count is
        // passed separately.
        final int coordinateCount = linePoints.length;
        double[] points = new double[3*coordinateCount];

        for (int i = 0; i < linePoints.length; ++i)
        {
            HDMVec3 p = linePoints[i];
            points[3*i+0] = p._x;
            points[3*i+1] = p._y;
            points[3*i+2] = p._z;
        }

        return NativeAPIProvider.getInstance().addCustomLine(points, coordinateCount, featureIdentifier);
    }

    /**
     * Create a line feature from a list of map coordinates.
     * <p>
     * @param linePoints positions of the line points, projected in place to display coordinates
     * @param featureIdentifier identifier of the feature
     * @return returns the id of the created object
     *
     */
    public long createLine(HDMVec3[] linePoints, String featureIdentifier) {

        // The caller's array is overwritten with projected points. Reusing it or calling twice
        // projects the values again.
        for (int i = 0; i < linePoints.length; ++i)
        {
            HDMVec3 p = linePoints[i];
            HDMVec3 projectedPoint = projectDisplayUtil.projectApiToDisplayCoordinate(p);
            linePoints[i] = projectedPoint;
        }

        return createCustomLineFeature(linePoints, featureIdentifier);
    }

    /**
     * This method sets a custom point feature on the map.
     * <p>
     * @param point position of the point
     * @param label
     * @return returns the id of the created object
     *
     */
    public long createLocationPoint(HDMVec3 point, String label) {
        Log.i(TAG, "createLocationPoint: " + label + " at:" + point);
        return NativeAPIProvider.getInstance().createLocationPoint(point._x, point._y, point._z, label);
    }

    /**
     * Create a polygon feature with an overall z-offset.
     * <p>
     * @param hdmPolygonFeature
     * @return returns the id of the created object
     *
     */
    public long createPolygonFeature(HDMPolygonFeature hdmPolygonFeature) {
        // pointCounts follows ring order so the native side can split polygonData. Rings of 4 and
        // 3 points give [4, 3] and 14 doubles of x,y pairs; height comes only from zmin and zmax.
        final int contourCount = hdmPolygonFeature.linearRings.size();
        int[] pointCounts = new int[contourCount];
        // count all points for contour array.
        int coordinateCount = 0;
        int i = 0;
        for (ArrayList<HDMVec2> contour : hdmPolygonFeature.linearRings)
        {
            pointCounts[i] = contour.size();
            coordinateCount += contour.size();
            i++;
        }
        //contour as double array
        double[] polygonData = new double[coordinateCount * 2];
        int actualPosition = 0;
        for (final ArrayList<HDMVec2> vec2Contour : hdmPolygonFeature.linearRings)
        {
            for (final HDMVec2 vec2 : vec2Contour) {
                polygonData[actualPosition++] = vec2.getX();
                polygonData[actualPosition++] = vec2.getY();
            }
        }

        return NativeAPIProvider.getInstance().createPolygonFeature(contourCount, pointCounts, polygonData, hdmPolygonFeature.getFeatureType(), hdmPolygonFeature.zmin, hdmPolygonFeature.zmax);
    }

    /**
     * Create a custom line feature with between two map locations
     * @param startHDMVec3 Start location of the calculated line
     * @param destHDMVec3  Destination of the calculated line
     * @return the id of the created line. no line is created if no route between the two given locations
     *         exists or length of the line is less than two -> 0 is returned
     */
    public long createRoutingLineFeature(HDMVec3 startHDMVec3, HDMVec3 destHDMVec3, String identifier) {
        HDMVec3 startAPIPoint = projectDisplayUtil.projectApiToDisplayCoordinate(startHDMVec3);
        HDMVec3 destAPIPoint = projectDisplayUtil.projectApiToDisplayCoordinate(destHDMVec3);

        // Floor indices use mapFloorHeight here, but the line points below are rebuilt with
        // Router.FLOOR_HEIGHT. Only the floor index survives, not the exact height within a floor.
        Router.Point startRouterPoint = new Router.Point(startAPIPoint.getX(), startAPIPoint.getY(),
                (int) Math.floor(startAPIPoint.getZ() / NativeAPIProvider.getInstance().mapFloorHeight()));
        Router.Point destRouterPoint = new Router.Point(destAPIPoint.getX(), destAPIPoint.getY(),
                (int) Math.floor(destAPIPoint.getZ() / NativeAPIProvider.getInstance().mapFloorHeight()));
        MapRouteInfo allRoutes = null;
        long result = 0L;
        allRoutes = Router.CalculateRouteBetweenPoints(startRouterPoint, destRouterPoint);
        // Returns 0 when no route exists or the path count is below two.
        if (allRoutes != null && allRoutes.getPathCount() >= 2) {
            ArrayList<HDMVec3> linePoints = new ArrayList<>();
            float height = Router.FLOOR_HEIGHT;
            HDMVec3 linePoint;
            for (Route.RoutePart part : allRoutes.getRoute().getParts()) {
                for (Router.Point point : part.getRoutePoints()) {
                    // Lifted 2.5 above the floor plane. The MapRouteInfo overload uses 1.0. For
                    // floor 2 this gives 2 * FLOOR_HEIGHT + 2.5.
                    linePoint = new HDMVec3((float) point.getX(), (float) point.getY(), point.getFloor() * height + 2.5f);
                    linePoints.add(linePoint);
                }
            }
            HDMVec3[] linePointsArray = new HDMVec3[linePoints.size()];
            for (int i = 0; i < linePoints.size(); i++) {
                linePointsArray[i] = linePoints.get(i);
            }
            // Points are not projected again, unlike createLine.
            result = createRoutingLineFeature(linePointsArray, identifier);
        }
        return result;
    }

    /**
     * Create a custom line feature from a MapRouteInfo object. This MapRouteInfo object is created by the Routing class
     * @param routeInfo This MapRouteInfo object is created by the Routing class
     * @param identifier
     * @return the id of the created line.
     */
    public long createRoutingLineFeature(MapRouteInfo routeInfo, String identifier) {
        ArrayList<HDMVec3> linePointsList = new ArrayList<>();
        float height = Router.FLOOR_HEIGHT;
        HDMVec3 point;
        // routeInfo is used without a null or path-count check, unlike the point-to-point
        // overload.
        for (Route.RoutePart part : routeInfo.getRoute().getParts()) {
            for (Router.Point routerPoint : part.getRoutePoints()) {
                point = new HDMVec3((float)routerPoint.getX(), (float)routerPoint.getY(), routerPoint.getFloor() * height + 1.0f);
                linePointsList.add(point);
            }
        }
        HDMVec3[] linePoints = new HDMVec3[linePointsList.size()];
        for (int i = 0; i < linePointsList.size(); i++) {
            linePoints[i] = linePointsList.get(i);
        }
        return createRoutingLineFeature(linePoints, identifier);
    }

    /**
     * Create a custom line feature that cuts through every floor.
     * This feature can be used for visualising a calculated routes at different floors in two dimensions
     * <p>
     * @param linePoints this array contains the positions of all points
     *                   of the lines in map coordinates.
     * @param featureIdentifier to identify the new feature
     * @return returns the id of the created object
     *
     */
    public long createRoutingLineFeature(HDMVec3[] linePoints, String featureIdentifier) {
        // Same x,y,z triple layout as createCustomLineFeature, but it goes to the native
        // routing-line call.
        final int coordinateCount = linePoints.length;
        double[] points = new double[3*coordinateCount];

        for (int i = 0; i < linePoints.length; ++i)
        {
            HDMVec3 p = linePoints[i];
            points[3*i+0] = p._x;
            points[3*i+1] = p._y;
            points[3*i+2] = p._z;
        }

        return NativeAPIProvider.getInstance().addRoutingLine(points, coordinateCount, featureIdentifier);
    }

    /**
     * Draw the lines of a calculated route, one line per route part
     * @param info information of route which shall be drawn.
     * @param routeIdentifier the identifier given to every line of the route
     * @return all lines of the route as a list of their ids.
     *         NOTE: if there is no route between the given points, an empty list will be returned!
     */
    public List<Long> drawRoute(MapRouteInfo info, String routeIdentifier) {
        // Nothing is drawn and a fresh empty list is returned for a null info or a path count
        // below two.
        if (info != null && info.getPathCount() >= 2) {
            for (Route.RoutePart part : info.getRoute().getParts()) {
                Log.i(TAG, "Route part: " + part);
                List<Router.Point> points = part.getRoutePoints();
                List<HDMVec3> lines = new ArrayList<>(points.size());
                for (Router.Point routerPoint : points) {
                    HDMVec3 point = new HDMVec3((float) routerPoint.getX(), (float) routerPoint.getY(), routerPoint.getFloor() * Router.FLOOR_HEIGHT + 2.5f);
                    lines.add(point);
                    Log.i(TAG, "Route part point: " + routerPoint + " Map point: " + point);
                }
                HDMVec3[] linePoints = new HDMVec3[lines.size()];
                part.getFloor();

                // The router points are already display coordinates, so they are passed without
                // projection, as in the routing-line methods.
                long line = createCustomLineFeature(lines.toArray(linePoints), routeIdentifier);
                Log.i(TAG, "Line id: " + line);
                // Ids are appended to info's own list, which is returned directly. Drawing the
                // same info twice accumulates ids from both calls.
                info.lineIds.add(line);
            }
            Log.i(TAG, "drawRoute: number of lines in route = " + info.lineIds.size());
            return info.lineIds;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Draw all routes, which are in the graph. The result are two-dimensional floor independent routes
     * @return the list of line ids of each route
     */
    public List<Long> drawWholeGraph() {
        ArrayList<Long> wholeGraph = new ArrayList<>();
        Route route = Router.GetWholeGraph();
        for (Route.RoutePart part : route.getParts()) {
            // create a new line feature for every route between all pathPoints
            List<Router.Point> routePoints = part.getRoutePoints();

            // Parts without route points are skipped, so the result can have fewer entries than
            // the graph has parts.
            if (routePoints != null) {
                int partSizePoints = routePoints.size();
                HDMVec3[] linePoints = new HDMVec3[partSizePoints];

                // collect all point of the pathPoints and add them to the linePoints array
                for (int j = 0; j < partSizePoints; ++ j) {
                    Router.Point pathPoint = routePoints.get(j);

                    // convert the route point to a map coordinate with a height above its floor
                    linePoints[j] = new HDMVec3((float) pathPoint.getX(),
                                                (float) pathPoint.getY(),
                                                pathPoint.getFloor() * Router.FLOOR_HEIGHT + 1.0f);
                }
                // Every part gets the same identifier, "routing.line".
                wholeGraph.add(createRoutingLineFeature(linePoints, "routing.line"));
            }
        }
        return wholeGraph;
    }

    /**
     * creates a list of HDMFeatures from given Identifiers
     * @param identifiers List of identifiers of features, which shall be in the new list
     * @return List containing the new generated features
     */
    public List<HDMFeature> getFeaturesFromIds(long[] identifiers) {
        ArrayList<HDMFeature> features = new ArrayList<>();
        HDMLocator hdmLocator = new HDMLocator();
        // Ids are looked up in order, one result per id, so duplicates stay duplicated.
        for (long id : identifiers) {
            HDMFeature f = hdmLocator.getFeatureById(id);
            features.add(f);
        }
        return features;
    }

    /**
     * return the whole routing graph
     * @return the whole route/graph
     */
    public Route getWholeGraph() {
        return Router.GetWholeGraph();
    }


    /**
     * remove the object with the given objectId from visualisation in the map
     * <p>
     * @param objectId identifier of the feature
     *
     */
    public void removeFeature(long objectId)
    {
        NativeAPIProvider.getInstance().removeCustomObject(objectId);
    }
}
