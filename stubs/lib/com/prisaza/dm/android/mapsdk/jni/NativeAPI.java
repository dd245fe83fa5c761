/*
 * Stand-in for the indoor-map SDK's native engine (libhdmmapcore, a 3-D renderer that cannot be had).
 * It draws nothing; it holds what the app sets on it: the map loaded by setData (its settings file, a
 * properties file: origin_lon, origin_lat, floor_height, min_level, max_level, width, height in metres),
 * the level, a top-down camera (centre in display metres, distance, bearing, 2-D/3-D), features (lines,
 * points, polygons, routing lines) with their attributes and styles, spotlights and saved states, and it
 * tells its callbacks of loads and camera changes. API coordinates are longitude/latitude/height; display
 * coordinates are metres east/north of the map's origin.
 */
package com.prisaza.dm.android.mapsdk.jni;

import com.prisaza.dm.android.mapsdk.HDMFeature;
import com.prisaza.dm.android.mapsdk.HDMMapCamera;
import com.prisaza.dm.android.mapsdk.HDMVec3;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NativeAPI {
    public static final int ERROR_NO_MAP = 1;
    private static final double METRES_PER_DEGREE = 111320.0;

    /** A feature on the map, with what was set on it. */
    public static class Feature extends HDMFeature {
        public final String serial;
        public final double[] points;
        public final Map<String, String> attributes = new HashMap<>();
        public final Map<String, String> styles = new HashMap<>();
        public boolean hidden, highlighted, selected;

        Feature(long id, String type, String serial, double[] points) {
            _featureId = id;
            _featureType = type;
            this.serial = serial;
            this.points = points;
            double x = 0, y = 0, z = 0;
            int n = Math.max(1, points.length / 3);
            for (int i = 0; i + 2 < points.length; i += 3) {
                x += points[i];
                y += points[i + 1];
                z += points[i + 2];
            }
            _center = new HDMVec3(x / n, y / n, z / n);
        }
    }

    /** A spotlight: display position and accuracy radius. */
    public static class Light {
        public double x, y, z;
        public float accuracyRadius;
    }

    private final List<NativeAPICallback> callbacks = new ArrayList<>();
    public final Map<Long, Feature> features = new LinkedHashMap<>();
    public final Map<Long, Light> spotlights = new LinkedHashMap<>();
    public final Map<String, String> globalAttributes = new HashMap<>();
    private final Map<Long, Object[]> savedStates = new HashMap<>();
    private long nextId = 1;

    public boolean loaded;
    public String style = "", styleSetting, labelLocale = "en";
    public double originLon, originLat, width, height;
    public float floorHeight = 4f;
    public int minLevel, maxLevel, level;
    public int viewWidth, viewHeight;
    public HDMMapCamera camera = new HDMMapCamera();

    public synchronized void addCallback(NativeAPICallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public synchronized void removeCallback(NativeAPICallback callback) {
        callbacks.remove(callback);
    }

    private synchronized List<NativeAPICallback> callbacks() {
        return new ArrayList<>(callbacks);
    }

    /** Loads the map whose settings file is settingPath; the other resources are not drawn here. */
    public void setData(String cellFolder, String atlasFile, String fontFile, String sdfIconFile,
                        String styleFile, String settingPath, String databasePath) {
        for (NativeAPICallback c : callbacks()) c.onStartLoad();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(settingPath)) {
            p.load(in);
            originLon = Double.parseDouble(p.getProperty("origin_lon", "0"));
            originLat = Double.parseDouble(p.getProperty("origin_lat", "0"));
            floorHeight = Float.parseFloat(p.getProperty("floor_height", "4"));
            minLevel = Integer.parseInt(p.getProperty("min_level", "0"));
            maxLevel = Integer.parseInt(p.getProperty("max_level", "0"));
            width = Double.parseDouble(p.getProperty("width", "100"));
            height = Double.parseDouble(p.getProperty("height", "100"));
        } catch (IOException | RuntimeException e) {
            loaded = false;
            for (NativeAPICallback c : callbacks()) c.onFailLoad(ERROR_NO_MAP);
            return;
        }
        style = styleFile;
        features.clear();
        spotlights.clear();
        level = Math.max(minLevel, Math.min(level, maxLevel));
        camera = new HDMMapCamera();
        camera.distance = Math.max(width, height);
        loaded = true;
        for (NativeAPICallback c : callbacks()) c.onFinishLoad();
        cameraChanged();
    }

    public boolean render() { return loaded; }

    public void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void reloadMap() { cameraChanged(); }

    public void updateStyle() { }

    public void setStyle(String style) { this.style = style; }

    public void setStyle(String style, String setting) {
        this.style = style;
        styleSetting = setting;
    }

    public void setMapLabelLocale(String locale) { labelLocale = locale; }

    public void onLowMemory() { }

    // ---- projection (longitude/latitude about the map's origin) ----

    public double[] apiToDisplay(double lon, double lat, double z) {
        return new double[]{(lon - originLon) * METRES_PER_DEGREE * Math.cos(Math.toRadians(originLat)),
                (lat - originLat) * METRES_PER_DEGREE, z};
    }

    public double[] displayToApi(double x, double y, double z) {
        return new double[]{originLon + x / (METRES_PER_DEGREE * Math.cos(Math.toRadians(originLat))),
                originLat + y / METRES_PER_DEGREE, z};
    }

    /** API points in, view fractions out (x from the left, y from the bottom, z > 0 when on a shown level). */
    public void projectCoordinateToScreenPoints(double[] entries, int count) {
        double span = camera.distance > 0 ? camera.distance : 1;
        for (int i = 0; i < count; i++) {
            double[] d = apiToDisplay(entries[3 * i], entries[3 * i + 1], entries[3 * i + 2]);
            entries[3 * i] = 0.5 + (d[0] - camera.x) / span;
            entries[3 * i + 1] = 0.5 + (d[1] - camera.y) / span;
            entries[3 * i + 2] = d[2] <= (level + 1) * floorHeight ? 1.0 : -1.0;
        }
    }

    /** The API point under a view fraction (x from the left, y from the top), on the current level. */
    public double[] screenToApi(double fx, double fy) {
        double span = camera.distance > 0 ? camera.distance : 1;
        return displayToApi(camera.x + (fx - 0.5) * span, camera.y + (0.5 - fy) * span, level * floorHeight);
    }

    public double[] getMapBoundsUTM() { return new double[]{0, 0, width / 2, height / 2}; }

    public double[] getMapCenter() { return new double[]{originLon, originLat}; }

    public float mapFloorHeight() { return floorHeight; }

    // ---- levels and camera ----

    public int getLevel() { return level; }

    public void setLevel(int level) {
        this.level = Math.max(minLevel, Math.min(level, maxLevel));
        cameraChanged();
    }

    public int getMinimumLevel() { return minLevel; }

    public int getMaximumLevel() { return maxLevel; }

    public double getDistance() { return camera.distance; }

    public void set3DMode(boolean enabled, boolean animated) {
        camera.mode3D = enabled;
        cameraChanged();
    }

    private void lookAt(double[] display, double radius) {
        camera.x = display[0];
        camera.y = display[1];
        camera.z = display[2];
        if (radius > 0) camera.distance = 2 * radius;
        cameraChanged();
    }

    public void moveToPosition(double x, double y, double z, boolean animated) { lookAt(apiToDisplay(x, y, z), 0); }

    public void moveToPositionWithRadius(double x, double y, double z, double radius, boolean animated) {
        lookAt(apiToDisplay(x, y, z), radius);
    }

    public void moveToCoordinateWithRadius(double lng, double lat, double altitude, boolean animated) {
        lookAt(apiToDisplay(lng, lat, altitude), 0);
    }

    public void moveToPositionWithBearing(double lng, double lat, double altitude, float bearing, boolean animated) {
        camera.bearing = bearing;
        lookAt(apiToDisplay(lng, lat, altitude), 0);
    }

    public void setDirection(double bearing, boolean animated) {
        camera.bearing = bearing;
        cameraChanged();
    }

    public void setRegion(double lat, double lon, double lat2, double lon2, boolean animated) {
        double[] a = apiToDisplay(lon, lat, 0), b = apiToDisplay(lon2, lat2, 0);
        camera.distance = Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
        lookAt(new double[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2, 0}, 0);
    }

    public void zoomToDistance(double distance, boolean animated) {
        camera.distance = distance;
        cameraChanged();
    }

    public void stopAllCameraAnimations() { }

    public void moveToFeature(long id, boolean animated) {
        Feature f = features.get(id);
        if (f != null) lookAt(new double[]{f._center._x, f._center._y, f._center._z}, 0);
    }

    public void moveToFeatureWithRadius(long id, double radius, boolean animated) {
        Feature f = features.get(id);
        if (f != null) lookAt(new double[]{f._center._x, f._center._y, f._center._z}, radius);
    }

    public void moveToFeatureSerial(String serial, boolean animated) { moveToFeature(getFeatureIdFromOriginalSerial(serial), animated); }

    public void moveToFeatures(long[] ids, boolean animated) {
        if (ids.length > 0) moveToFeature(ids[0], animated);
    }

    public void moveToFeaturesSerials(String[] serials, boolean animated) {
        if (serials.length > 0) moveToFeatureSerial(serials[0], animated);
    }

    public void zoomInToFeatureWithId(long id, boolean animated) { moveToFeature(id, animated); }

    public void zoomInToFeatureWithOriginalSerial(String serial, boolean animated) { moveToFeatureSerial(serial, animated); }

    public HDMMapCamera getCamera() { return camera.copy(); }

    public void setCamera(HDMMapCamera c) {
        camera = c.copy();
        cameraChanged();
    }

    private void cameraChanged() {
        for (NativeAPICallback c : callbacks()) c.onCameraChanged();
    }

    // ---- features ----

    private synchronized long add(String type, String serial, double[] points) {
        long id = nextId++;
        features.put(id, new Feature(id, type, serial, points));
        return id;
    }

    public long addCustomLine(double[] points, int count, String identifier) { return add("line", identifier, points); }

    public long addRoutingLine(double[] points, int count, String identifier) { return add("routing.line", identifier, points); }

    public long createLocationPoint(double x, double y, double z, String label) {
        return add("point", label, new double[]{x, y, z});
    }

    public long createPolygonFeature(int contours, int[] pointCounts, double[] polygon, String type, float zmin, float zmax) {
        double[] points = new double[polygon.length / 2 * 3];
        for (int i = 0; i < polygon.length / 2; i++) {
            points[3 * i] = polygon[2 * i];
            points[3 * i + 1] = polygon[2 * i + 1];
            points[3 * i + 2] = zmin;
        }
        return add(type, type, points);
    }

    /** Nothing is read from geo-json here: no feature is added. */
    public long[] addFeaturesFrom(String path) { return new long[0]; }

    public void removeCustomObject(long id) { features.remove(id); }

    public HDMFeature getFeature(long id) { return features.get(id); }

    public long getFeatureIdFromOriginalSerial(String serial) {
        for (Feature f : features.values()) if (serial != null && serial.equals(f.serial)) return f.getFeatureId();
        return -1;
    }

    public double[] getFeatureCoordinateById(long id) {
        Feature f = features.get(id);
        return f == null ? new double[3] : displayToApi(f._center._x, f._center._y, f._center._z);
    }

    private Feature bySerial(String serial) { return features.get(getFeatureIdFromOriginalSerial(serial)); }

    public void hideFeature(String serial, boolean animated) {
        Feature f = bySerial(serial);
        if (f != null) f.hidden = true;
    }

    public void showFeature(String serial, boolean animated) {
        Feature f = bySerial(serial);
        if (f != null) f.hidden = false;
    }

    public void highlightFeature(long id) {
        Feature f = features.get(id);
        if (f != null) f.highlighted = true;
    }

    public void unHighlightFeature(long id) {
        Feature f = features.get(id);
        if (f != null) f.highlighted = false;
    }

    public void selectFeature(long id) {
        Feature f = features.get(id);
        if (f != null) f.selected = true;
    }

    public void deselectFeature(long id) {
        Feature f = features.get(id);
        if (f != null) f.selected = false;
    }

    public void setFeatureStyle(String identifier, String element, String value, boolean animated) {
        Feature f = bySerial(identifier);
        if (f != null) f.styles.put(element, value);
    }

    public void setFeatureAttribute(String identifier, String key, String value) { setFeatureAttribute(identifier, key, value, true); }

    public void setFeatureAttribute(String identifier, String key, String value, boolean animated) {
        Feature f = bySerial(identifier);
        if (f != null) f.attributes.put(key, value);
    }

    public void setFeatureAttribute(String identifier, String key, long value) { setFeatureAttribute(identifier, key, String.valueOf(value), true); }

    public void setFeatureAttribute(String identifier, String key, long value, boolean animated) {
        setFeatureAttribute(identifier, key, String.valueOf(value), animated);
    }

    public void removeFeatureAttribute(String identifier, String key) { removeFeatureAttribute(key, identifier, true); }

    public void removeFeatureAttribute(String key, long featureId) { removeFeatureAttribute(key, featureId, true); }

    public void removeFeatureAttribute(String key, String identifier, boolean animated) {
        Feature f = bySerial(identifier);
        if (f != null) f.attributes.remove(key);
    }

    public void removeFeatureAttribute(String key, long featureId, boolean animated) {
        Feature f = features.get(featureId);
        if (f != null) f.attributes.remove(key);
    }

    public void setGlobalAttribute(String key, String value, boolean animated) { globalAttributes.put(key, value); }

    public void removeGlobalAttribute(String key, boolean animated) { globalAttributes.remove(key); }

    // ---- spotlights ----

    public synchronized long addSpotlight(double x, double y, double z) {
        Light l = new Light();
        l.x = x;
        l.y = y;
        l.z = z;
        long id = nextId++;
        spotlights.put(id, l);
        return id;
    }

    public void removeSpotlight(long id) { spotlights.remove(id); }

    public void updateSpotlightCoordinate(long id, double x, double y, double z, boolean animated) {
        Light l = spotlights.get(id);
        if (l != null) {
            l.x = x;
            l.y = y;
            l.z = z;
        }
    }

    public void updateSpotlightAccuracyRadius(long id, float radius, boolean animated) {
        Light l = spotlights.get(id);
        if (l != null) l.accuracyRadius = radius;
    }

    // ---- saved map states ----

    public synchronized long saveMapState() {
        long id = nextId++;
        savedStates.put(id, new Object[]{camera.copy(), level});
        return id;
    }

    public void loadMapState(long id) {
        Object[] s = savedStates.get(id);
        if (s != null) {
            level = (Integer) s[1];
            setCamera((HDMMapCamera) s[0]);
        }
    }

    public void eraseMapState(long id) { savedStates.remove(id); }

    // ---- touches (from GestureDetectorManager) ----

    public void longPress(double fx, double fy) {
        double[] hit = screenToApi(fx, fy);
        for (NativeAPICallback c : callbacks()) c.onLongPress(new long[0], hit);
    }

    public void singleTap(double fx, double fy) {
        double[] hit = screenToApi(fx, fy);
        for (NativeAPICallback c : callbacks()) c.onSingleTap(new long[0], hit);
    }
}
