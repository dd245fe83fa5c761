/*
 * Osmdroid overlay that draws a text label above the geographic point of each added item. On each
 * draw it projects every item's point to screen pixels and sizes that item's GeoJsonTitle from its
 * text width around the pixel. It then draws the label rotated with the map. Items can only be
 * added.
 */
package com.norvivex.flex.features.osm.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class GeoJsonTitlesOverlay extends Overlay {
    public final ArrayList<GeoJsonTitlesOverlayItem> mInternalItemList = new ArrayList<>();
    public final MapView  mMapView;
    /**
     * Screen position reused for every item, so draw allocates no point per item.
     */
    public final Point mCurScreenCoords = new Point();


    public GeoJsonTitlesOverlay(MapView mapView, Context ctx) {
        super(ctx);
        this.mMapView = mapView;
    }

    public void addItem(GeoJsonTitlesOverlayItem item){
        mInternalItemList.add(item);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        final Projection pj = mMapView.getProjection();

        final Rect rect = new Rect();
        for (GeoJsonTitlesOverlayItem item : mInternalItemList){
            IGeoPoint geoPoint = item.getPoint();
            pj.toPixels(geoPoint, mCurScreenCoords);
            GeoJsonTitle title = item.getMarkerTitle();
            // Bounds are relative to the anchor pixel, so the label sits above the point; e.g.
            // width 60 gives (-32,-34,32,-8).
            rect.set((int) (-title.getTitleLenght()/2)-2,-34,(int)title.getTitleLenght()/2+2,-8);
            title.setBounds(rect);
            Overlay.drawAt(canvas, title, mCurScreenCoords.x, mCurScreenCoords.y, false, mMapView.getMapOrientation());
        }

    }

}
