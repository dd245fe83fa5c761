/*
 * Commands for an indoor map fragment: map file, level list, single or many markers, clearing, GPS
 * state, scale and center, and UI visibility. The train and user fragment interfaces extend it.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel
import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.presentation.DrawMarker

/**
 * интерфейс для управления стандартным [DrawableIndoorFragment]
 */
interface IIndoorFragment {
    fun setMapFile(fileUri: String)

    fun setLevelsList(data: Collection<LocationWithLevel>)

    fun setMarker(marker: DrawMarker)

    fun setMarkers(markers: Collection<DrawMarker>)

    fun clearMap()

    fun gpsChanged(isTurned: Boolean)

    fun setScaleCenterState(scaleReg: Float, centerReq: SimplePoint)

    fun toggleUiVisibility(show: Boolean)
}
