/*
 * Puts the gateway's event repository, guard-tour requests and map requests behind one object, and
 * forwards each request method unchanged to the matching gateway service. At construction it
 * subscribes to guard-tour update and delete events and feeds them into the GuardTourPresenter it
 * owns. It also relays lite state events into a subject that getGuardTourStateChanged() exposes.
 * It keeps the last location passed to updateOwnLocation. Calling stop() drops the event
 * subscriptions and then stops the presenter.
 */
package com.norvivex.flex.maptool

import android.location.Location

import com.norvivex.connectiongateway.IConnectionGateway
import com.norvivex.connectiongateway.retrofit.GuardTourRequests
import com.norvivex.connectiongateway.retrofit.MapRequests
import com.norvivex.connectiongateway.retrofit.beans.AssignGuardTourBody
import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.CountResponse
import com.norvivex.connectiongateway.retrofit.beans.DateFilter
import com.norvivex.connectiongateway.retrofit.beans.GuardTourLite
import com.norvivex.connectiongateway.retrofit.beans.GuardTourTimeLeftMessage
import com.norvivex.connectiongateway.retrofit.beans.GuardTours
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.connectiongateway.retrofit.beans.MaptoolPosition
import com.norvivex.connectiongateway.retrofit.beans.PointCommentBody
import com.norvivex.connectiongateway.retrofit.beans.PositionsResponse
import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.connectiongateway.retrofit.beans.Waypoints
import com.norvivex.connectiongateway.retrofit.beans.Zones
import com.norvivex.connectiongateway.retrofit.sse.IEventRepository
import com.norvivex.flex.maptool.presenter.GuardTourPresenter
import com.norvivex.flex.utils.LifeCycle

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import retrofit2.Response

/**
 * Kotlin evaluates the delegate expression once, so every IEventRepository call goes to the
 * repository fetched at construction. The request interfaces are implemented by hand below.
 */
class MaptoolManager internal constructor(private val connectionGateway: IConnectionGateway, userProperties: LwpUserProperties) : LifeCycle(), IEventRepository by connectionGateway.getEventsRepository(), GuardTourRequests, MapRequests {

    private val guardTourRequests: GuardTourRequests = connectionGateway.getGuardTourRequests()
    private val mapRequests: MapRequests = connectionGateway.getMapRequests()
    /**
     * As a PublishSubject it replays nothing, so a subscriber only sees lite events that arrive
     * after it subscribes.
     */
    private val guardTourStateChanged = PublishSubject.create<GuardTourLite>()
    private val eventDisposables = CompositeDisposable()

    /**
     * Receives this before the init block runs. The request fields are already set because they
     * are declared above. A missing userId is passed as 0.
     */
    val guardTourPresenter: GuardTourPresenter = GuardTourPresenter(this, userProperties.userId ?: 0)
    /**
     * Only updateOwnLocation writes this, and it stays null until the first call.
     */
    var lastLocation: Location? = null
        private set

    init {

        // These subscriptions start at construction from the delegated event streams. Their
        // disposables are kept, and stop() disposes them.
        getGuardTourUpdate()
                .doOnNext { guardTourPresenter.updateGuardTours(it) }
                .subscribe().let { eventDisposables.add(it) }
        getGuardTourDelete()
                .doOnNext { guardTourPresenter.deleteGuardTours(it) }
                .subscribe().let { eventDisposables.add(it) }

        // Events are relayed through the subject, so callers of getGuardTourStateChanged() do not
        // subscribe to the repository stream themselves.
        getGuardTourLiteEvents()
                .doOnNext { guardTourStateChanged.onNext(it) }
                .subscribe().let { eventDisposables.add(it) }

    }

    fun getGuardTourStateChanged(): Observable<GuardTourLite> = guardTourStateChanged

    /**
     * If the request fails, the error is replaced by a default GuardTourTimeLeftMessage, and the
     * stream then emits its timeLeft and completes instead of erroring.
     */
    fun getGuardTourTimeLeft(guardTourId: Int): Observable<Long> =
            guardTourTimeLeft(guardTourId)
                    .onErrorReturn { GuardTourTimeLeftMessage() }
                    .map { it.timeLeft }

    fun updateOwnLocation(location: Location) {
        lastLocation = location
    }

    override fun stop() {
        // The subscriptions are cleared first so that no further update or delete events reach the
        // presenter while it stops. The init block never runs again, so nothing resubscribes.
        eventDisposables.clear()
        super.stop()
        guardTourPresenter.stop()
    }

    /**
     * This override and every one below pass straight through to mapRequests or guardTourRequests
     * with no added error handling or threading.
     */
    override fun positions(): Observable<PositionsResponse> =
            mapRequests.positions()

    override fun waypoints(): Observable<Response<Waypoints>> =
            mapRequests.waypoints()

    override fun zoneList(): Observable<Zones> =
            mapRequests.zoneList()

    override fun sendPosition(position: MaptoolPosition): Observable<BaseResponse> =
            mapRequests.sendPosition(position)

    override fun pointComment(position: PointCommentBody): Observable<BaseResponse> =
            mapRequests.pointComment(position)

    override fun createWaypoint(waypoint: Waypoint): Observable<Response<Void>> =
            mapRequests.createWaypoint(waypoint)

    override fun guardTourCount(): Observable<CountResponse> =
            guardTourRequests.guardTourCount()

    override fun guardTourList(): Observable<GuardTours> =
            guardTourRequests.guardTourList()

    override fun guardTourList(filter: DateFilter): Observable<GuardTours> =
            guardTourRequests.guardTourList(filter)

    override fun assignGuardTour(body: AssignGuardTourBody): Observable<BaseResponse> =
            guardTourRequests.assignGuardTour(body)

    override fun disAssignGuardTour(body: AssignGuardTourBody.UserID): Observable<BaseResponse> =
            guardTourRequests.disAssignGuardTour(body)

    /**
     * Returns the raw message stream, and getGuardTourTimeLeft is the wrapper that maps it to a
     * Long and absorbs errors.
     */
    override fun guardTourTimeLeft(id: Int): Observable<GuardTourTimeLeftMessage> =
            guardTourRequests.guardTourTimeLeft(id)

    override fun approvePointQr(data: String): Observable<BaseResponse> =
            guardTourRequests.approvePointQr(data)

    override fun approvePointNfc(data: String): Observable<BaseResponse> =
            guardTourRequests.approvePointNfc(data)

    companion object {

        @JvmField
        val TAG: String = MaptoolManager::class.java.simpleName
        // QR and NFC are plain vals, so Java reads them through companion getters, while @JvmField
        // exposes TAG as a static field.
        val QR = "QR"
        val NFC = "NFC"

    }

}
