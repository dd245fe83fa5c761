/*
 * Mutable waypoint data: title, description, marker color (red by default) and map position.
 */
package com.norvivex.flex.features.osm.map.waypoint

import android.graphics.Color
import org.osmdroid.util.GeoPoint

/**
 * Only the geoPoint reference is volatile, so another thread sees its replacement at once.
 */
data class WaypointFragmentContent(
    var title: String = "",
    var description: String = "",
    var color: Int = Color.RED,
    @Volatile var geoPoint: GeoPoint = GeoPoint(0.0, 0.0)
)
