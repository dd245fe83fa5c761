/*
 * Holds the training screen's mutable route state: optional start and end points, a follow flag
 * and the current route point index.
 */
package com.norvivex.flex.features.indoor.presentation.view_training

import com.prisaza.dm.android.mapsdk.HDMVec3

class TrainFragmentData(var routeStartPoint:HDMVec3?=null,
                            var routeEndPoint:HDMVec3?=null,
                             var isRouteFollow:Boolean = false,
                             var currentRoutePoint:Int=0) {

    /**
     * The new instance shares the same point references.
     */
    fun copy() = TrainFragmentData(routeStartPoint, routeEndPoint, isRouteFollow, currentRoutePoint)
}
