/*
 * The contract for the server-sent event streams a client can observe, with one Observable per
 * kind of event. Some streams are properties and others are functions, but each returns an
 * Observable of the decoded payload. Payloads include positions, waypoint or guard tour lists,
 * emergency data, user properties, issue lists and group changes. Besides the typed streams,
 * events exposes Event items and connectionState exposes the connection state as an Int.
 */
package com.norvivex.connectiongateway.retrofit.sse

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.GroupResponse
import com.norvivex.connectiongateway.retrofit.beans.GuardTour
import com.norvivex.connectiongateway.retrofit.beans.GuardTourLite
import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition
import com.norvivex.connectiongateway.retrofit.beans.LwpDispatcher
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.connectiongateway.retrofit.beans.LwpUserRelease
import com.norvivex.connectiongateway.retrofit.beans.Position
import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestSSE
import com.norvivex.connectiongateway.retrofit.sse.models.AddUserGroupEventResponse
import com.norvivex.connectiongateway.retrofit.sse.models.RemoveUserGroupEventResponse

import io.reactivex.Observable

interface IEventRepository {

    val callRequestEvents: Observable<CallRequestSSE>

    fun getPositionEvents(): Observable<Position>

    val indorPositionEvents: Observable<IndoorPosition.Content>

    /**
     * The waypoint and guard tour update and delete streams emit whole lists, so one event can
     * carry several items.
     */
    fun getWaypointUpdate(): Observable<ArrayList<Waypoint>>

    fun getWaypointDelete(): Observable<ArrayList<Waypoint>>

    fun getGuardTourDelete(): Observable<ArrayList<GuardTour>>

    fun getGuardTourUpdate(): Observable<ArrayList<GuardTour>>

    val emergencyEvents: Observable<EmergencyEventData>

    fun getGuardTourLiteEvents(): Observable<GuardTourLite>

    val eventLwpDispatcher: Observable<LwpDispatcher>

    fun updateUserProperties(): Observable<LwpUserProperties>

    fun updateUserRelease(): Observable<LwpUserRelease>

    val events: Observable<Event>

    val connectionState: Observable<Int>

    /**
     * The three issue listeners and removeGroupListener emit lists of Int rather than full
     * objects.
     */
    fun createIssueListener(): Observable<List<Int>>

    fun updateIssueListener(): Observable<List<Int>>

    fun deleteIssueListener(): Observable<List<Int>>

    fun addUserGroupListener(): Observable<AddUserGroupEventResponse>

    fun removeUserGroupListener(): Observable<RemoveUserGroupEventResponse>

    fun updateGroupListener(): Observable<GroupResponse>

    fun removeGroupListener(): Observable<List<Int>>
}
