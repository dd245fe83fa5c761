/*
 * Contract for a view that receives the waypoint content to display.
 */
package com.norvivex.flex.features.osm.map.waypoint

interface IWaypointCreateFragment {
    fun setContent(content: WaypointFragmentContent)
}
