/*
 * Defines map operations that take no token and keep MapApi's result types, plus waypoint calls
 * wrapped in a retrofit Response so that status codes stay readable.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.MaptoolPosition
import com.norvivex.connectiongateway.retrofit.beans.PointCommentBody
import com.norvivex.connectiongateway.retrofit.beans.PositionsResponse
import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.connectiongateway.retrofit.beans.Waypoints
import com.norvivex.connectiongateway.retrofit.beans.Zones
import io.reactivex.Observable
import retrofit2.Response

interface MapRequests {

    fun zoneList() : Observable<Zones>
    fun sendPosition(position: MaptoolPosition) : Observable<BaseResponse>
    fun pointComment(position: PointCommentBody) : Observable<BaseResponse>
    fun positions() : Observable<PositionsResponse>
    fun waypoints() : Observable<Response<Waypoints>>
    /**
     * Takes a single Waypoint, whereas WayPointsApi posts a Waypoints body; the Void response
     * carries only status and headers.
     */
    fun createWaypoint(waypoint: Waypoint): Observable<Response<Void>>
}
