/*
 * Turns the gateway of the current REST service connection into RxJava streams for the app, and
 * routes emergency requests to the emergency call feature. Most streams are built on wt(), which
 * pins the first REST connection, switches to its gateway and delivers on the main thread until
 * lifecycle emits. pause() emits on lifecycle, which ends wt() and every inner stream that is also
 * cut with takeUntil(lifecycle). call() is the one-shot path: it resolves the gateway once, and
 * the emergency methods use its error callback to fall back to sending the emergency without the
 * gateway. The emergency paths read the cached LWP user properties to choose between an online
 * start, an offline start with a call, and a deferred notification.
 */
package com.norvivex.flex.service.managers.connection.rest.helpers

import android.util.Log
import com.norvivex.connectiongateway.ConnectionGatewayManager
import com.norvivex.connectiongateway.retrofit.beans.ConnectedUser
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.connectiongateway.retrofit.beans.GroupResponse
import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition
import com.norvivex.connectiongateway.retrofit.beans.LwpDispatcher
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestSSE
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.connectiongateway.retrofit.sse.controller.SseEventsController
import com.norvivex.connectiongateway.retrofit.sse.models.AddUserGroupEventResponse
import com.norvivex.connectiongateway.retrofit.sse.models.RemoveUserGroupEventResponse
import com.norvivex.flex.app.main.IWarnings
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.RestServiceConnection
import com.norvivex.flex.utils.RxTracer
import com.norvivex.flex.utils.immediately
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class GatewayHelper @JvmOverloads constructor() {
    companion object {
        @JvmField
        val TAG = GatewayHelper::class.java.simpleName
    }

    /**
     * Every emergency action in this class runs through use on this helper.
     */
    @JvmField
    val emFeature: FeatureHelper<EmergencyCallFeature> = FeatureHelper(EmergencyCallFeature::class.java)
    /**
     * A PublishSubject keeps no past values, so pause() ends only the streams subscribed at that
     * moment; a stream built after a pause runs until the next emission.
     */
    @JvmField
    val lifecycle = PublishSubject.create<Int>()!!

    /**
     * Looked up again on each access, at the moment a stream is built rather than when it is
     * subscribed; the !! assertions throw if ConnectionManager or its restServiceConnection is
     * missing.
     */
    private val restServiceConnection: Observable<RestServiceConnection>
        get() = ServiceManagers.get(
                ConnectionManager::class.java
        )!!.restServiceConnection!!

    // ---- event filtering ----

    fun sseFilter(call: (SseEventsController) -> Unit): Disposable {
        // The callback runs on the main thread for each gateway wt() emits, until pause; the
        // caller owns the returned Disposable.
        return wt().map { it.eventsController }.subscribe { call.invoke(it) }
    }

    fun call(consumer: (ConnectionGatewayManager) -> Unit, onError: (error: Throwable) -> Unit): Disposable {
        // firstOrError fails with NoSuchElementException if the connection stream completes empty;
        // that error and any gateway error reach onError on the main thread.
        return restServiceConnection
                .firstOrError()
                .map { it.gatewayConnector }
                .flatMap { it.gateway.toSingle() }
                .immediately()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ consumer.invoke(it) }, { onError.invoke(it) })
    }

    fun wt(): Observable<ConnectionGatewayManager> {
        // take(1) binds to the first connection only, and takeUntil is applied both before and
        // inside switchMap so that pause ends the stream whether the connection or the gateway is
        // still pending.
        return restServiceConnection
                .take(1)
                .takeUntil(lifecycle)
                .map { it.gatewayConnector }
                .switchMap { gateway -> gateway.gateway.toObservable().takeUntil(lifecycle) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The gateway of the current REST connection, then complete; not tied to this helper's
     * lifecycle and delivered on the subscriber's thread (callers of one-shot requests chain on it).
     */
    fun observeGateway(): Observable<ConnectionGatewayManager> {
        // No takeUntil here, so pause() does not end this stream; it completes once the gateway
        // source completes, or when the caller disposes it.
        return restServiceConnection
                .take(1)
                .map { it.gatewayConnector }
                .switchMap { it.gateway.toObservable() }
    }

    /**
     * On lost/restored REST connectivity warn user.
     * Changes are debounced by 300 ms.
     */
    fun disconnected(warnings: IWarnings, resId: Int) {
        // startWith(false) plus the 300 ms debounce means a 1 arriving within 300 ms of
        // subscribing replaces the initial false, so no warning is shown; if nothing arrives,
        // false shows it. Any signal other than 1 counts as disconnected. The Disposable is not
        // kept, so the stream ends only when lifecycle emits or the source completes, and
        // completion hides the warning.
        wt()
                .switchMap { gateway -> gateway.eventsRepository.connectionState.takeUntil(lifecycle) }
                .compose(RxTracer.log(TAG, "disconnected"))
                // only 1 is a connected state
                .map { signal -> signal == 1 }
                .startWith(false)
                .debounce(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { connected ->
                    if (connected) {
                        warnings.hideWarning()
                    } else {
                        warnings.showWarning(resId)
                    }
                }
                .doOnComplete { warnings.hideWarning() }
                .subscribe()
    }

    fun emergencyEvents(): Observable<EmergencyEventData> {
        // Each gateway's emergency events, cut by lifecycle; allEvents below follows the same
        // pattern for all events.
        return wt().switchMap { gateway -> gateway.eventsRepository.emergencyEvents.takeUntil(lifecycle) }
    }

    fun allEvents(): Observable<Event> {
        return wt().switchMap { gateway -> gateway.eventsRepository.events.takeUntil(lifecycle) }
    }

    fun getLwpUser(): Observable<LwpUserProperties> {
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.connectionRepository.userProperties.takeUntil(lifecycle) }
    }

    fun getLwpUserState(): Observable<Int> {
        // Reads lwpServer from the connection directly instead of through wt(), so there is no
        // switch to the main thread and values arrive on whatever thread getStatus emits on.
        return restServiceConnection
                .take(1)
                .takeUntil(lifecycle)
                .switchMap { item -> item.lwpServer.getStatus().takeUntil(lifecycle) }
                .map {remoteState->
                    Log.i("lonewworkerfeature","lwp man gateway helper getLwpUserState()-> " + remoteState )
                    // maps the server's status code to the local lone worker state
                    val state: Int = when (remoteState) {
                        // Server codes 6 and 9 both become 1, codes 7 and 1 become 2, code 4
                        // becomes 3 and code 8 becomes 4; any other code, for example 0 or 5,
                        // becomes 0.
                        6 -> 1
                        7,
                        1 -> 2
                        4 -> 3
                        8 -> 4
                        9 -> 1
                        else -> 0
                    }
                    state
                }
    }

    fun getLwpDispatcher(): Observable<LwpDispatcher> {
        return wt()
                .switchMap { item -> item.eventsRepository.eventLwpDispatcher.takeUntil(lifecycle) }
    }

    fun getLwpConnectedUsers(): Observable<List<ConnectedUser>> {
        // The inner connectedUsers stream has no takeUntil, so once it is active it keeps emitting
        // after pause until it completes or the caller disposes it.
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.connectionRepository.connectedUsers.map {content-> content.connectedUsers} }
    }

    // ---- indoorpositioning repository ----

    fun indoorPositionEvents(): Observable<IndoorPosition.Content> {
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.eventsRepository.indorPositionEvents.takeUntil(lifecycle) }
    }

    // ---- callrequest repository ----

    fun callRequestEvents(): Observable<CallRequestSSE> {
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.eventsRepository.callRequestEvents.takeUntil(lifecycle) }
    }

    /**
     * The issue and group listeners below share this shape: only the outer stream is cut by
     * lifecycle, and an active inner listener keeps emitting after pause until the caller disposes
     * it.
     */
    fun createIssueListener(): Observable<List<Int>> {
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.eventsRepository.createIssueListener() }
    }

    fun updateIssueListener(): Observable<List<Int>> {
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.eventsRepository.updateIssueListener() }
    }

    fun deleteIssueListener(): Observable<List<Int>> {
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.eventsRepository.deleteIssueListener() }
    }

    fun addUserGroupListener(): Observable<AddUserGroupEventResponse>{
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.eventsRepository.addUserGroupListener() }
    }

    fun removeUserGroupListener(): Observable<RemoveUserGroupEventResponse>{
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.eventsRepository.removeUserGroupListener() }
    }

    fun removeGroupListener(): Observable<List<Int>>{
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.eventsRepository.removeGroupListener() }
    }

    fun updateGroupListener(): Observable<GroupResponse> {
        return wt()
                .takeUntil(lifecycle)
                .switchMap { item -> item.eventsRepository.updateGroupListener() }
    }

    fun getUserPropertiesAndSendEmergency(type: EmergencyEventType) {
        Logger.d { "getUserProperties type=" + type }
        // Uses the cached user properties if a value is present, otherwise null; if the gateway
        // cannot be resolved, the emergency is still sent with null properties.
        call({ gatewayManager ->
            val properties = if (gatewayManager.connectionRepository.userProperties.hasValue()) {
                gatewayManager.connectionRepository.userProperties.getValue()
            } else null
            sendEmergency(type, properties)

        }, {
            Logger.e { "getUserProperties failed: " + it.message }
            sendEmergency(type, null)
        })
    }

    /**
     * With a connected REST server the emergency is started online,
     * otherwise the offline path is used.
     */
    fun emergency(type: EmergencyEventType, connected: Boolean) {
        Logger.i { "EMERGENCY connected=" + connected }
        // The caller's connected flag chooses the path; if the gateway fails to resolve, the
        // emergency is sent without user properties.
        call({ gatewayManager ->
            // fully connected
            if (connected) {
                // online
                startInsideEmergency(type, gatewayManager)
            } else {
                // offline
                startOutsideEmergencyOffline(type, gatewayManager)
            }

        }, {
            Logger.e { "EMERGENCY failed: " + it.message }
            sendEmergency(type)
        })
    }

    /**
     * Panic call with no REST connection available.
     */
    fun emergencyOffline(type: EmergencyEventType) {
        Logger.i { "emergencyOffline offline" }
        // Always takes the offline path; a gateway failure falls back to sendEmergency(type), as
        // in emergency().
        call({ gatewayManager ->
            startOutsideEmergencyOffline(type, gatewayManager)
        }, {
            Logger.e { "emergencyOffline ffailed: " + it.message }
            sendEmergency(type)
        })
    }

    private fun startInsideEmergency(type: EmergencyEventType, gatewayManager: ConnectionGatewayManager) {
        // Stays null when no properties are cached, and the online start then receives null;
        // nothing starts if emergencyManager is null.
        var lwpUserProperties: LwpUserProperties? = null
        if (gatewayManager.connectionRepository.userProperties.hasValue()) {
            Logger.i { "startInsideEmergency LWP type=" + type }
            lwpUserProperties = gatewayManager.connectionRepository.userProperties.getValue()
        } else {
            Logger.i { "startInsideEmergency NOT LWP type=" + type }
        }

        emFeature.use { item ->
            item.emergencyManager?.startComplexEmergencyOnline(type, lwpUserProperties)
            return@use Unit
        }
    }

    private fun sendEmergency(type: EmergencyEventType): FeatureHelper<EmergencyCallFeature> {
        return emFeature.use { f -> f.sendEmergency(type) }
    }

    private fun sendEmergency(type: EmergencyEventType, userProperties: LwpUserProperties?): FeatureHelper<EmergencyCallFeature> {
        return emFeature.use { f -> f.sendEmergency(type, userProperties) }
    }

    /**
     * When REST server is not reachable.
     */
    private fun startOutsideEmergencyOffline(type: EmergencyEventType, gatewayManager: ConnectionGatewayManager) {
        fun hasUserProperties() = gatewayManager.connectionRepository.userProperties.hasValue()
        // The !! throws when no value is cached, so this is only called after hasUserProperties()
        // returns true, as in the branches below and through && in the log line.
        fun isCallEnabled() = gatewayManager.connectionRepository.userProperties.getValue()!!.panicCallEnabled

        Logger.i { "startOutsideEmergencyOffline type=$type hasUserProperties=${hasUserProperties()} call=${hasUserProperties() && isCallEnabled()}" }

        if (hasUserProperties()) {
            // With the panic call enabled, the offline emergency starts and is completed right
            // away.
            if (isCallEnabled()) {
                emFeature.use { item ->
                    // use cached user properties to start the call
                    item.emergencyManager?.startComplexOutsideEmergencyOffline(type, gatewayManager.connectionRepository.userProperties.getValue())
                    item.completeOutsideEmergency()
                }
            } else {
                // With the call disabled, the deferred notification is shown before the offline
                // emergency starts, and completeOutsideEmergency is not called.
                startDeferredEmergency(type)

                emFeature.use { item ->
                    item.emergencyManager?.startComplexOutsideEmergencyOffline(type, gatewayManager.connectionRepository.userProperties.getValue())
                }
            }
        } else {
            // Without cached properties, only the deferred notification is shown.
            startDeferredEmergency(type)
        }
    }

    /**
     * Shows the notification for an emergency that is deferred.
     */
    private fun startDeferredEmergency(type: EmergencyEventType) {
        Logger.i { "startDeferredEmergency" }
        emFeature.use { item -> item.showDeferredEmergencyNotification(type) }
    }

    // ---- service lifecycle ----

    fun pause() {
        // The value is ignored; any emission ends every takeUntil(lifecycle) that is subscribed.
        lifecycle.onNext(0)
    }

    // ---- REST bridge ----

    fun updateLwpUserState(serverLwpEnabled: Boolean): Boolean {
        // Fire-and-forget: the Disposable is dropped and true is returned whatever happens. The
        // update runs on the main thread for each gateway emitted before pause.
        wt()
                .takeUntil(lifecycle)
                .doOnNext {
                    it.connectionRepository.updateLwpUserState(serverLwpEnabled)
                }.subscribe()
        return true
    }
}
