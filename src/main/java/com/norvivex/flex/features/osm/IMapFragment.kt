/*
 * Declares the operations a map screen exposes: showing or hiding the waypoint dialog, refreshing,
 * centering and zooming the map, reporting bad GPS, displaying a guard tour, and giving access to
 * an action callback.
 */
package com.norvivex.flex.features.osm

import com.norvivex.connectiongateway.retrofit.beans.GuardTour
import com.norvivex.flex.features.IFragment
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.utils.base.BaseView
import org.osmdroid.api.IGeoPoint

interface IMapFragment : BaseView, IFragment {
    fun waypointDialogVisible(isShow: Boolean?)

    fun updateUI()

    fun centerMap(iGeoPoint: IGeoPoint?)

    fun updateZoomMap()

    fun showIncorrectGpsMessage()

    fun showGuardTour(guardTour: GuardTour)

    val onActionCallback: OnActionCallback?
}
