package com.norvivex.flex.features.osm.map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Overlay item that keeps a GeoJsonTitle, built once from its title, for GeoJsonTitlesOverlay to
 * draw; the title must be non-null because MarkerTitle measures it.
 */
public class GeoJsonTitlesOverlayItem extends OverlayItem {
    public final GeoJsonTitle mTitle;
    public GeoJsonTitlesOverlayItem(String title, String description, IGeoPoint geoPoint) {
        super(title, description, geoPoint);
        mTitle = new GeoJsonTitle(title);
    }

    public GeoJsonTitle getMarkerTitle(){
        return mTitle;
    }

}
