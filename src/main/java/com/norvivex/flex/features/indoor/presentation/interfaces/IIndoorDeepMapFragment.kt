/*
 * Commands for a deep map view: load a file with home coordinates or a demo file, toggle
 * coordinate probing, and draw markers.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

import com.norvivex.flex.features.indoor.presentation.DrawMarker

interface IIndoorDeepMapFragment {

    fun setDeepMap(fileUri: String, homeLat: Double, homeLon: Double, homeZ: Double)

    fun setDemoMap(fileUri: String)

    fun setCoordsProbingMode(enabled: Boolean)

    fun setDeepMapMarkers(markers: Collection<DrawMarker>)
}
