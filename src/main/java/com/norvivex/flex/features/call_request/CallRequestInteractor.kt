/*
 * Tracks the current user's open call request and sends create, close and priority-update calls to
 * the repository. Each call-request event from the gateway, and each switch of the connection to
 * Connected, triggers a lookup of the user's requests in state new or in progress. The first
 * request found, or a placeholder with id -1, is pushed into callRequestContentEvents. Write calls
 * are retried through RxRetryWithDelay and subscribed on the io scheduler. stop() removes the SSE
 * filter entries, disposes connection-triggered lookups and unregisters the observer.
 */
package com.norvivex.flex.features.call_request

import com.google.gson.GsonBuilder
import com.norvivex.connectiongateway.retrofit.callreq.CallRequest
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestContent
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestFilters
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestRepository
import com.norvivex.connectiongateway.retrofit.callreq.MeaninglessStatusResponse
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.RxRetryWithDelay
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class CallRequestInteractor(private val repository: CallRequestRepository)
    : LifeCycle(), IConnectionObserver {

    companion object {
        /**
         * Passed to RxRetryWithDelay by every write call; how they are applied is decided there.
         */
        const val MAX_ATTEMPTS = 3
        const val TIME_BETWEEN_ATTEMPTS_MS = 300L
        const val NORMAL_PRIORITY = 0
        const val HIGH_PRIORITY = 1

        /**
         * Only requests in these two states count as existing in the lookup filter.
         */
        const val CR_STATE_NEW = "new"
        const val CR_STATE_IN_PROGR = "in_progress"

        const val ARGS_PRIORITY = "ARGS_PRIORITY"
    }

    private val gatewayHelper = GatewayHelper()

    /**
     * Holds only the lookups started from onConnectionStateChanged; once disposed in stop,
     * anything added later is disposed at once.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Hot subject, so subscribers see only items emitted after they subscribe; an item with id -1
     * means no open request was found.
     */
    val callRequestContentEvents: PublishSubject<CallRequestContent> = PublishSubject.create()

    init {
        // The same three event types are removed in stop, so the two lists must stay in sync.
        gatewayHelper.sseFilter {
            with(it) {
                it.add(this@CallRequestInteractor, Event.CALLREQ_NEW)
                it.add(this@CallRequestInteractor, Event.CALLREQ_CLOSED)
                it.add(this@CallRequestInteractor, Event.CALLREQ_DELETED)
            }
        }

        // Each event starts its own lookup through flatMap. A failed lookup is reported and
        // replaced by an empty stream, so one error does not end the event subscription.
        val disposable =
                gatewayHelper.callRequestEvents()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .flatMap { _ ->
                            getExistingCallRequest()
                                    .doOnError { CrashSilentHandler(it) }
                                    .onErrorResumeNext(Observable.empty<CallRequestContent>())
                        }
                        .subscribe({ callRequestContentEvents.onNext(it) }, { CrashSilentHandler(it) })

        disposer = disposable

        ServiceManagers.registerObserver(this)
    }

    override fun stop() {
        gatewayHelper.sseFilter {
            with(it) {
                it.remove(this@CallRequestInteractor, Event.CALLREQ_NEW)
                it.remove(this@CallRequestInteractor, Event.CALLREQ_CLOSED)
                it.remove(this@CallRequestInteractor, Event.CALLREQ_DELETED)
            }
        }
        compositeDisposable.dispose()
        ServiceManagers.unregisterObserver(this)

        super.stop()
    }

    override fun onConnectionStateChanged(state: IConnectionState?) {
        // A null state or any other state does nothing; every Connected adds one more lookup to
        // compositeDisposable.
        if (state?.getState() == IConnectionState.State.Connected) {
            compositeDisposable.add(getExistingCallRequest().subscribe(
                    { callRequestContentEvents.onNext(it) }, { CrashSilentHandler(it) }))
        }
    }

    fun getExistingCallRequest(): Observable<CallRequestContent> {

        // The filter emits a single string, so switchMap runs exactly one repository query per
        // call.
        return getFilterByUserAndState()
                .switchMap(::checkRequestsPlaced)
                .subscribeOn(Schedulers.io())
    }

    fun createCallRequest(priority: Int): Observable<CallRequestContent>
    {
        val content = CallRequestContent(
            channelId = getCurrentChannel(),
            priority = priority
        )
        val callReq = CallRequest(content)
        // If the response has no content, the !! throws and the error reaches the subscriber after
        // the retries.
        return repository.createCallRequest(callReq)
            .retryWhen(RxRetryWithDelay(MAX_ATTEMPTS, TIME_BETWEEN_ATTEMPTS_MS))
            .map { it.content!! }
            .subscribeOn(Schedulers.io())
    }


    fun closeCallRequest(callReqId: Int): Observable<MeaninglessStatusResponse>
    {
        return repository.closeCallRequest(callReqId)
            .retryWhen(RxRetryWithDelay(MAX_ATTEMPTS, TIME_BETWEEN_ATTEMPTS_MS))
            .map { it }
            .subscribeOn(Schedulers.io())
    }

    fun updateCallRequestPriority(callReqId: Int, priority: Int): Observable<MeaninglessStatusResponse>
    {
        // Unlike create, this content also carries the request id as its first argument.
        val content = CallRequestContent(
                callReqId,
                channelId = getCurrentChannel(),
                priority = priority
        )
        val callReq = CallRequest(content)
        return repository.updateCallRequestPriority(callReqId, callReq)
                .retryWhen(RxRetryWithDelay(MAX_ATTEMPTS, TIME_BETWEEN_ATTEMPTS_MS))
                .map { it }
                .subscribeOn(Schedulers.io())
    }

    private fun getFilterByUserAndState(): Observable<String> {
        val state = CallRequestFilters.RequestStatus (
                state = listOf(CR_STATE_NEW, CR_STATE_IN_PROGR))
        // The user is read when this method is called, not when the stream is subscribed. With no
        // UserManager or no user, toString on the null id yields the text "null" as the id filter.
        val user = ServiceManagers.get(UserManager::class.java)?.currentUser
        val usrId = Observable.fromCallable<CallRequestFilters.UserId> {
            CallRequestFilters.UserId (id = listOf(user?.id.toString()))
        }

        return usrId?.map { createJson(it, state) }
                ?: Observable.just("")
    }

    /**
     * An empty or null request list maps to CallRequestContent(id = -1, priority =
     * NORMAL_PRIORITY) instead of an empty stream.
     */
    private fun checkRequestsPlaced(filter: String): Observable<CallRequestContent> {
        return repository
                .getCallRequestsFiltered(filter)
                .map { it.callRequests?.firstOrNull()
                        ?: CallRequestContent(id = -1, priority = NORMAL_PRIORITY) }
    }

    private fun createJson(vararg data: CallRequestFilters): String {
        // Produces a JSON array with one object per argument, in order: the user filter first,
        // then the state filter.
        return GsonBuilder().create().toJson(data.asList())
    }

    private fun getCurrentChannel(): Int?
    {
        // Null if the manager, the user or the channel is missing; that null is sent as channelId
        // unchanged.
        return ServiceManagers.get(UserManager::class.java)?.currentUser?.channel?.id
    }

}
