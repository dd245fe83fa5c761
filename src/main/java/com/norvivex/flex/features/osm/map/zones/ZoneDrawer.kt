/*
 * Draws the zones in a server response as osmdroid polygons on one MapView. The polygons list
 * records which overlays this class added, so update can swap the old set for a new one and clear
 * can take it away; both then redraw the map.
 */
package com.norvivex.flex.features.osm.map.zones

import android.graphics.Color

import com.norvivex.connectiongateway.retrofit.beans.Zones
import com.norvivex.flex.R

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polygon

class ZoneDrawer(val mapView: MapView) {

    val polygons = mutableListOf<Polygon>()

    fun update(resp: Zones) {
        // Removes only overlays that this class added, so other overlays on the map stay.
        polygons.forEach { mapView.overlays.remove(it) }
        polygons.clear()

        resp.zones.forEach { zone ->
            val polygon = Polygon(mapView)

            // properties and geometry must be non-null for each zone, or !! throws; zones already
            // added by then stay on the map.
            zone.properties!!.style.let { style ->
                try {
                    // If either colour string fails to parse, both colours fall back to red_2.
                    // Opacity scales the parsed alpha, e.g. "#FF0000" with fillOpacity 0.5 gives
                    // alpha 255 * 0.5 = 127 after truncation.
                    polygon.fillColor =
                        getTransparentColor(Color.parseColor(style.fillColor), style.fillOpacity)
                    polygon.strokeColor =
                        getTransparentColor(Color.parseColor(style.color), style.opacity)
                } catch (e: IllegalArgumentException) {
                    polygon.fillColor = mapView.resources.getColor(R.color.red_2)
                    polygon.strokeColor = mapView.resources.getColor(R.color.red_2)
                }

                polygon.strokeWidth = style.weight.toFloat()
            }

            val points = mutableListOf<GeoPoint>()
            val coordinates = zone.geometry!!.coordinates
            // Only the first ring is read; index 1 becomes the latitude and index 0 the longitude,
            // matching GeoPoint(latitude, longitude).
            for (i in 0 until coordinates[0].size) {
                points.add(GeoPoint(coordinates[0][i][1], coordinates[0][i][0]))
            }
            polygon.points = points

            polygons.add(polygon)

            mapView.overlays.add(polygon)
        }

        mapView.invalidate()
    }

    fun clear() {
        polygons.forEach { mapView.overlays.remove(it) }
        polygons.clear()
        mapView.invalidate()
    }

    private fun getTransparentColor(color: Int, opacity: Double): Int {
        return Color.argb(
            (Color.alpha(color) * opacity).toInt(),
            Color.red(color), Color.green(color), Color.blue(color)
        )
    }
}
