/*
 * Turns a waypoint's line data into an osmdroid Polyline, converting coordinates to GeoPoints
 * through the geo extension.
 */
package com.norvivex.flex.features.osm.map.primitives

import android.content.Context
import android.text.TextUtils
import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.flex.utils.parseColor
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline

val Waypoint.LatLng.geo: GeoPoint
    get() = GeoPoint(lat, lng)

fun Polyline(waypoint: Waypoint, context: Context): Polyline {
    return Polyline().apply {
        setPoints(ArrayList<GeoPoint>().apply {
            waypoint.lineRes?.latlngs?.forEach {
                add(it.geo)
            }
        })

        try {
            // A missing line, style or colour, or an unparsable colour, leaves the polyline's
            // default colour, and a null line gives an empty point list.
            waypoint.lineRes?.style?.let {
                if (!TextUtils.isEmpty(it.color)) {
                    color = parseColor(it.color)
                }
            }
        } catch (ex: IllegalArgumentException) {
        }
    }
}
