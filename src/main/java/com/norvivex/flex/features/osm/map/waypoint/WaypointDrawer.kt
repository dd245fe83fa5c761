/*
 * Keeps the map's overlays in step with waypoint data. Each waypoint id maps to one polyline plus
 * its markers, which are replaced when that waypoint is updated and removed when it is deleted. An
 * events overlay added at construction starts the waypoint dialog at any long-pressed point. The
 * map is redrawn once after each batch.
 */
package com.norvivex.flex.features.osm.map.waypoint

import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.osm.OsmFeature
import com.norvivex.flex.features.osm.map.primitives.markers
import java.util.concurrent.ConcurrentHashMap
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class WaypointDrawer(private val mapView: MapView) {
    /**
     * Keyed by waypoint id; it holds the overlays currently on the map so they can be found and
     * removed later.
     */
    private val container : ConcurrentHashMap<Int, WaypointOwerlayItem> = ConcurrentHashMap()

    val osmHelper = FeatureHelper<OsmFeature>(OsmFeature::class.java)

    /**
     * Both handlers return false, so the tap or long press is not consumed and other overlays
     * still receive it.
     */
    var mReceive: MapEventsReceiver = object : MapEventsReceiver {
        override fun singleTapConfirmedHelper(geoPoint: GeoPoint): Boolean {
            return false
        }

        override fun longPressHelper(geoPoint: GeoPoint): Boolean {
            osmHelper.use { it.mapPresenter.waypointPresenter.waypointDialogStart(geoPoint) }
            return false
        }
    }

    init {
        val eventsOverlay: MapEventsOverlay = MapEventsOverlay(mapView.context, mReceive)
        mapView.overlays.add(eventsOverlay)
        mapView.invalidate()
    }

    fun updateWaypoints(waypoints : Collection<Waypoint>?) {
        waypoints?.forEach { waypoint ->
            deleteWaypoint(waypoint.id)

            // Qualified name because Polyline already refers to osmdroid's class in this file.
            val polyline = com.norvivex.flex.features.osm.map.primitives.Polyline(waypoint, mapView.context)
            val markers = markers(waypoint, mapView)
            val item = WaypointOwerlayItem(polyline, markers)
            container[waypoint.id] = item

            mapView.overlayManager.add(item.polyline)
            mapView.overlayManager.addAll(item.points)
        }
        // Redrawn once per batch, even when waypoints is null or empty.
        mapView.invalidate()
    }

    private fun deleteWaypoint(id: Int) {
        container[id]?.let {
            mapView.overlayManager.remove(it.polyline)
            mapView.overlayManager.removeAll(it.points)
        }
        // Runs even when the id is absent, which is harmless.
        container.remove(id)
    }

    /**
     * A null collection only triggers a redraw.
     */
    fun deleteWaypoints(waypoints : Collection<Int>?) {
        waypoints?.forEach {
            deleteWaypoint(it)
        }
        mapView.invalidate()
    }

    data class WaypointOwerlayItem(
        val polyline: Polyline,
        val points: Collection<Marker>
    )
}
