/*
 * Holds the mutable state of the user's position and route, including the index of the current
 * route point, with defaults of no points, a route hint on, following off and index 0.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.prisaza.dm.android.mapsdk.HDMVec3

class UserFragmentData(var currentUserPoint: HDMVec3? = null,
                       var isRouteUserHint: Boolean = true,
                       var routeStartPoint: HDMVec3? = null,
                       var routeEndPoint: HDMVec3? = null,
                       var isRouteFollow: Boolean = false,
                       var currentRoutePoint: Int = 0
) {
    /**
     * The copy is shallow, so both instances share the same HDMVec3 references.
     */
    fun copy(): UserFragmentData =
        UserFragmentData(currentUserPoint, isRouteUserHint, routeStartPoint, routeEndPoint, isRouteFollow, currentRoutePoint)
}
