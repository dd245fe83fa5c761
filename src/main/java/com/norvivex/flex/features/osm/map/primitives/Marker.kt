/*
 * Builds one osmdroid Marker for each point of a waypoint, tinting the waypoint icon drawable with
 * the point's style colour and taking title, description and position from the point.
 */
package com.norvivex.flex.features.osm.map.primitives

import android.graphics.Color
import android.graphics.PorterDuff
import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.flex.R
import com.norvivex.flex.utils.parseColor
import java.util.ArrayDeque
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

fun markers(waypoint: Waypoint, mapView: MapView): Collection<Marker> {
    return ArrayDeque<Marker>().apply {
        // A null point list gives an empty collection, and a point whose marker construction
        // throws is logged and skipped, so the result can hold fewer markers than points.
        waypoint.pointsRes?.forEach {
            try {
                add(Marker(mapView).apply {
                    icon = mapView.context.resources.getDrawable(R.drawable.ic_vect_waypoint).apply {
                        try {
                            // An unparsable colour string falls back to red, multiplied over the
                            // icon like a parsed colour.
                            val color = parseColor(it.pointStyle.color)
                            setColorFilter(color, PorterDuff.Mode.MULTIPLY)
                        } catch (ex: IllegalArgumentException) {
                            setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)
                        }
                    }

                    title = it.pointLabel
                    subDescription = it.pointDetail
                    position = it.pointLatLng.geo
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
