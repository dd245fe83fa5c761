/*
 * Keeps osmdroid overlays in step with guard tour data. Each tour id maps to its own list of
 * segment polylines and point markers, so a tour can be replaced, removed or centered on its own.
 * Adding a tour first removes that id's existing overlays, so repeated adds leave one set; update
 * is a remove followed by an add. The collection methods just loop over single tours. clear
 * removes every overlay tracked here and leaves other map overlays alone.
 */
package com.norvivex.flex.features.osm.map;

import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.norvivex.connectiongateway.retrofit.beans.GuardTour;
import com.norvivex.connectiongateway.retrofit.beans.Line;
import com.norvivex.connectiongateway.retrofit.beans.Point;
import com.norvivex.flex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class GuardTourDrawer {
    public static final String TAG = "GuardTourDrawer";

    /**
     * Per-tour overlay lists; onAdd writes both maps and onRemove removes both maps for the same
     * id.
     */
    public final Map<Integer, List<Polyline>> polylines;
    public final Map<Integer, List<Marker>> markers;
    public MapView mapView;

    public GuardTourDrawer(MapView mapView) {
        this.mapView = mapView;
        polylines = new HashMap<>();
        markers = new HashMap<>();
    }

    public void onAdd(Collection<GuardTour> guardTours) {
        for (GuardTour guardTour : guardTours) {
            onAdd(guardTour);
        }
    }

    public void onUpdate(Collection<GuardTour> guardTours) {
        for (GuardTour guardTour : guardTours) {
            onUpdate(guardTour);
        }
    }

    public void onDelete(Collection<GuardTour> guardTours) {
        for (GuardTour guardTour : guardTours) {
            // Deletion uses only the tour id.
            onRemove(guardTour.getId());
        }
    }

    public void centerOnMap(int guardTourId) {
        List<Marker> markers = this.markers.get(guardTourId);
        // Unknown tours and tours without markers are ignored, so fitBounds never sees an empty
        // list and its sentinel values.
        if (markers == null || markers.isEmpty()) {
            return;
        }
        fitBounds(markers);
    }

    public void clear() {
        // Removes only overlays this drawer created, then empties the bookkeeping.
        for (Integer guardTourId : markers.keySet()) {
            for (Marker marker : markers.get(guardTourId)) {
                mapView.getOverlays().remove(marker);
            }
        }
        markers.clear();

        for (Integer guardTourId : polylines.keySet()) {
            for (Polyline polyline : polylines.get(guardTourId)) {
                mapView.getOverlays().remove(polyline);
            }
        }
        polylines.clear();

        mapView.invalidate();
    }

    public void onUpdate(GuardTour guardTour) {
        onRemove(guardTour.getId());
        onAdd(guardTour);
        mapView.invalidate();
    }

    public void onRemove(int guardTourId) {
        List<Marker> markers = this.markers.get(guardTourId);
        if (markers != null) {
            for (Marker marker : markers) {
                mapView.getOverlays().remove(marker);
            }
        }
        // Removing an absent key is harmless, so this works for ids never added.
        this.markers.remove(guardTourId);

        List<Polyline> polylines = this.polylines.get(guardTourId);
        if (polylines != null) {
            for (Polyline polyline : polylines) {
                mapView.getOverlays().remove(polyline);
            }
        }
        this.polylines.remove(guardTourId);
        mapView.invalidate();
    }

    public void onAdd(GuardTour guardTour) {
        // Removing first means a tour whose data now lacks a line or points ends up with no
        // overlays and no map entry, instead of stale ones.
        onRemove(guardTour.getId());
        
        Line geoLine = guardTour.getGeoLine();
        if (geoLine == null) {
            return;
        }

        // A line with coordinates is required, yet drawing uses the tour's points, not the line's
        // coordinates.
        if (geoLine.getLatlngs() == null) {
            return;
        }

        List<Marker> markerList = new ArrayList<>();
        List<Polyline> polylineList = new ArrayList<>();

        List<Point> geoPoints = guardTour.getGeoPoints();
        if (geoPoints == null) {
            return;
        }
        GeoPoint previousGeoPoint = null;

        // Joins consecutive points that have coordinates, skipping points without them; each
        // segment's color follows its end point's visited flag. E.g. A visited, B without
        // coordinates, C unvisited gives one gray segment A–C.
        for (Point guardTourPoint : geoPoints) {
            Point.PointLatLng pointLatLng = guardTourPoint.getPointLatLng();
            if (pointLatLng == null) {
                continue;
            }
            GeoPoint geoPoint = new GeoPoint(pointLatLng.getLat(), pointLatLng.getLng());
            if (previousGeoPoint != null) {
                Polyline polyline = createPolyLine(previousGeoPoint, geoPoint,
                        guardTourPoint.getVisited());
                polyline.setWidth(1f);
                polylineList.add(polyline);
            }
            previousGeoPoint = geoPoint;
        }

        // One marker per point with coordinates; points without coordinates get no marker.
        for (Point guardTourPoint : geoPoints) {
            if (guardTourPoint.getPointLatLng() == null) {
                continue;
            }
            Marker marker = createMarker(guardTourPoint);
            markerList.add(marker);
        }
        markers.put(guardTour.getId(), markerList);
        polylines.put(guardTour.getId(), polylineList);

        // Osmdroid draws overlays in list order, so adding polylines before markers keeps markers
        // on top of lines.
        mapView.getOverlays().addAll(polylineList);
        mapView.getOverlays().addAll(markerList);
        mapView.invalidate();
    }

    private void fitBounds(List<Marker> markers) {
        // Sentinels replaced by the first marker. Coordinates are in microdegrees; e.g. markers at
        // latitude 10.5 and 10.7 give south 10500000 and north 10700000, then a box from 10.5 to
        // 10.7.
        int latNorth = Integer.MIN_VALUE;
        int longEast = Integer.MIN_VALUE;
        int latSouth = Integer.MAX_VALUE;
        int longWest = Integer.MAX_VALUE;

        for (Marker marker : markers) {
            GeoPoint geoPoint = marker.getPosition();
            if (geoPoint.getLatitudeE6() < latSouth) latSouth = geoPoint.getLatitudeE6();
            if (geoPoint.getLatitudeE6() > latNorth) latNorth = geoPoint.getLatitudeE6();
            if (geoPoint.getLongitudeE6() < longWest) longWest = geoPoint.getLongitudeE6();
            if (geoPoint.getLongitudeE6() > longEast) longEast = geoPoint.getLongitudeE6();
        }

        BoundingBox bbox = new BoundingBox(latNorth / 1e6, longEast / 1e6, latSouth / 1e6, longWest / 1e6);
        IMapController mapController = mapView.getController();
        // Zooms to the span and centers, then fits the box again without animation; a single
        // marker gives a zero span.
        mapController.zoomToSpan(bbox.getLatitudeSpanE6(), bbox.getLongitudeSpanE6());
        mapController.setCenter(bbox.getCenter());
        mapView.zoomToBoundingBox(bbox, false);
    }

    @NotNull
    private Polyline createPolyLine(GeoPoint p1, GeoPoint p2, boolean visited) {
        Polyline polyline = new Polyline(mapView);
        // Visited segments use blue_1, others gray_5.
        polyline.setColor(mapView.getResources().getColor(visited ? R.color.blue_1 : R.color.gray_5));
        List<GeoPoint> geoPoints = new ArrayList<>();
        geoPoints.add(p1);
        geoPoints.add(p2);
        polyline.setPoints(geoPoints);
        return polyline;
    }


    @NotNull
    private Marker createMarker(Point guardTourPoint) {

        Log.d(TAG, "createMarker() called with: guardTourPoint = [" + guardTourPoint + "]");

        Point.PointLatLng pointLatLng = guardTourPoint.getPointLatLng();
        // Gives a marker with no position; onAdd already skips points without coordinates, so it
        // does not reach this.
        if (pointLatLng == null) {
            return new Marker(mapView);
        }

        GeoPoint geoPoint = new GeoPoint(pointLatLng.getLat(), pointLatLng.getLng());

        Marker  marker = new Marker(mapView);
        Drawable markerDrawable;

        // Point number 1 gets the oval icon with explicit 40x40 bounds; other points get the
        // passed or plain point icon according to their visited flag.
        if (guardTourPoint.getPointNum() == 1) {
            markerDrawable = DrawableCompat.wrap(AppCompatResources.getDrawable(mapView.getContext(), R.drawable.ic_oval));
            markerDrawable.setBounds(0, 0, 40, 40);
        } else {
            if (guardTourPoint.getVisited()) {
                markerDrawable = DrawableCompat.wrap(AppCompatResources.getDrawable(mapView.getContext(), R.drawable.gt_passed_point));
            } else {
                markerDrawable = DrawableCompat.wrap(AppCompatResources.getDrawable(mapView.getContext(), R.drawable.gt_point));;
            }
        }
        marker.setPosition(geoPoint);
        marker.setIcon(markerDrawable);
        marker.setTitle(guardTourPoint.getPointLabel());

        return marker;
    }
}
