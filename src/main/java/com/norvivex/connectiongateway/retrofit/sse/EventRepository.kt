/*
 * Opens one server-sent-event stream with a token from the token store and turns its events into
 * typed Observables, parsing event data with Gson. Every public stream filters the shared
 * eventSourceObservable by event name and maps the data to a bean, so all subscribers share a
 * single upstream subscription through share(). Each incoming event updates connectionStateInner,
 * and errors mark the connection as disconnected before the stream resubscribes. The init block
 * answers PING events through pong and starts or stops sseEventsController as the connection state
 * changes. stop() ends the lifecycle binding first and then stops the event source manager on an
 * IO thread.
 */
package com.norvivex.connectiongateway.retrofit.sse

import android.annotation.SuppressLint
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norvivex.connectiongateway.retrofit.Pong
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.GroupResponse
import com.norvivex.connectiongateway.retrofit.beans.GuardTour
import com.norvivex.connectiongateway.retrofit.beans.GuardTourLite
import com.norvivex.connectiongateway.retrofit.beans.GuardToursEvents
import com.norvivex.connectiongateway.retrofit.beans.GuardToursEventsLite
import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition
import com.norvivex.connectiongateway.retrofit.beans.LwpDispatcher
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.connectiongateway.retrofit.beans.LwpUserRelease
import com.norvivex.connectiongateway.retrofit.beans.Position
import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestSSE
import com.norvivex.connectiongateway.retrofit.sse.controller.SseEventsController
import com.norvivex.connectiongateway.retrofit.sse.models.AddUserGroupEventResponse
import com.norvivex.connectiongateway.retrofit.sse.models.RemoveUserGroupEventResponse
import com.norvivex.connectiongateway.retrofit.tokens.ITokenStore
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.RxTracer
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class EventRepository constructor(
    private val eventSourceManager: IEventSourceManager,
    tokenStore: ITokenStore,
    pong: Pong,
    val gson: Gson
) : LifeCycle(), IEventRepository {
    companion object {
        val TAG: String = EventRepository::class.java.simpleName
        /**
         * Seconds allowed without any event; after that, timeout raises a TimeoutException, which
         * leads to an immediate resubscription.
         */
        const val PING_TIMEOUT: Int = 90
        const val DISCONNECTED = 0
        const val CONNECTED = 1
    }

    /**
     * The function given to tokenSender maps a token to the stream from eventSourceManager.start.
     * doOnError comes before both retries, so every failure, including a ping timeout, publishes
     * DISCONNECTED before reconnecting. share() lets every observable below reuse one upstream
     * subscription, and bindToLifecycle ties that subscription to this LifeCycle.
     */
    private val eventSourceObservable =
        tokenStore
            .tokenSender(Function<String, ObservableSource<SseData>> { token ->
                eventSourceManager.start(token)
            })
            .compose(RxTracer.log(TAG, "eventSourceObservable observer -> "))
            .timeout(PING_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .doOnNext { event -> setConnectionState(event) }
            .doOnError { disconnected() }
            // Resubscribe at once after a ping timeout, otherwise after a delay
            .retry { it is TimeoutException }
            .retryWhen { throwable ->
                throwable.flatMap {
                    // Each non-timeout error is answered with one timer tick, which triggers a
                    // resubscription after 5 seconds; the timer never errors, so the number of
                    // retries has no limit.
                    Observable.timer(5, TimeUnit.SECONDS)
                }
            }
            .compose(bindToLifecycle())
            .share()

    val sseEventsController = SseEventsController(pong)
    /**
     * Starts as DISCONNECTED, so a new subscriber receives the current state at once.
     */
    private val connectionStateInner: BehaviorSubject<Int> = BehaviorSubject.createDefault(DISCONNECTED)

    /**
     * eventSourceObservable, sseEventsController and connectionStateInner are declared above this
     * block, so they are already set when events and connectionState read them here. Properties
     * declared below, such as waypoints, are not yet initialised at this point.
     */
    init {
        disposer = (
            events
                .filter { event ->
                    event == Event.PING
                }
                .subscribe({
                    // Runs for every PING event, calling pong() before ping().
                    pong.pong()
                    pong.ping()
                }, {
                    it.printStackTrace()
                })
        )

        // Registers the PING event with the controller, keyed by this class.
        sseEventsController.add(EventRepository::class, Event.PING)

        disposer = (
            connectionState.subscribe({
                // connectionState applies distinctUntilChanged, so a run of events keeps the
                // controller running instead of restarting it on each one. An error in the state
                // stream also stops the controller.
                when (it) {
                    CONNECTED -> sseEventsController.start()
                    else -> sseEventsController.stop()
                }
            }, {
                sseEventsController.stop()
            })
        )
    }

    /**
     * A TypeToken keeps the generic element type so that Gson builds Waypoint objects rather than
     * untyped maps.
     */
    private val waypoints: Type = object : TypeToken<ArrayList<Waypoint>>() {}.type!!

    private fun disconnected() {
        connectionStateInner.onNext(DISCONNECTED)
    }

    /**
     * Any event name other than "disconnect", a ping included, counts as proof of a live
     * connection.
     */
    private fun setConnectionState(event: SseData) {
        when (event.event) {
            "disconnect" -> {
                connectionStateInner.onNext(DISCONNECTED)
            }
            else -> {
                connectionStateInner.onNext(CONNECTED)
            }
        }
    }

    /**
     * Matches "lw_update" or "lw_create" exactly. The data must be a JSON array with at least one
     * element, and only index 0 is used.
     */
    override fun updateUserProperties(): Observable<LwpUserProperties> {
        return eventSourceObservable
            .filter { event ->
                TextUtils.equals(event.event, "lw_update")
                        || TextUtils.equals(event.event, "lw_create")
            }
            .map { event -> gson.fromJson(event.data, Array<LwpUserProperties>::class.java)[0] }
    }

    override fun updateUserRelease(): Observable<LwpUserRelease> {
        return eventSourceObservable
            .filter { event ->
                TextUtils.equals(event.event, "lw_released")
            }
            .map { event -> gson.fromJson(event.data, LwpUserRelease::class.java) }
    }

    override val eventLwpDispatcher: Observable<LwpDispatcher>
        get() {
            return eventSourceObservable
                .filter { event -> event.event == "has_dispatcher" }
                .map { event -> gson.fromJson(event.data, LwpDispatcher::class.java) }
        }

    /**
     * super.stop() runs first so the lifecycle binding ends before the manager is stopped. The
     * manager is stopped on the IO scheduler, and any error from it is ignored.
     */
    @SuppressLint("CheckResult")
    override fun stop() {
        super.stop()
        Observable.just(1)
            .observeOn(Schedulers.io())
            .subscribe({ eventSourceManager.stop() }, {})
    }

    /**
     * Converts every raw event without filtering, so PING and all other kinds of event pass
     * through.
     */
    override val events: Observable<Event>
        get() {
            return eventSourceObservable
                .compose(RxTracer.log(TAG, "ddd"))
                .map { event ->
                    event.convert()
                }
        }

    override val emergencyEvents: Observable<EmergencyEventData>
        get() {
            return eventSourceObservable
                .filter { it.event == "emergency" || it.event == "stop_emergency" }
                .map { event ->
                    Log.d("CHECKINDOOR","emergencyEvents $event")
                    val item = gson.fromJson(event.data, EmergencyEventData::class.java)

                    // The filter lets only the two names through, so started is always true or
                    // false and the else branch is not reached.
                    item.started = when (event.event) {
                        "emergency" -> true
                        "stop_emergency" -> false

                        else -> null
                    }
                    item
                }
        }

    override val indorPositionEvents: Observable<IndoorPosition.Content>
        get() {
            return eventSourceObservable
                .filter { it.event == "indoor_position" }
                .map { event ->
                    Log.d("CHECKINDOOR","indorPositionEvents $event")
                    gson.fromJson(event.data, IndoorPosition.Content::class.java)
                }
        }

    override val callRequestEvents: Observable<CallRequestSSE>
        get() {
            // The data is not parsed; each matching event emits a new CallRequestSSE that only
            // signals a change.
            return eventSourceObservable
                .filter { it.event == "crq_new" || it.event == "crq_close" || it.event == "crq_delete" }
                .map { CallRequestSSE() }
        }

    /**
     * Repeated values are dropped, so CONNECTED, CONNECTED, DISCONNECTED reaches subscribers as
     * CONNECTED, DISCONNECTED.
     */
    override val connectionState: Observable<Int>
        get() {
            return connectionStateInner
                .compose(RxTracer.log(TAG, "getConnectionState"))
                .distinctUntilChanged()
        }

    /**
     * The events helper matches by substring, so any event name containing "guard_tour_update" is
     * accepted.
     */
    override fun getGuardTourUpdate(): Observable<java.util.ArrayList<GuardTour>> {
        return events(GuardToursEvents::class.java, "guard_tour_update")
            .map { it.guardTours }
    }

    override fun getGuardTourDelete(): Observable<java.util.ArrayList<GuardTour>> {
        return events(GuardToursEvents::class.java, "guard_tour_delete")
            .map {
                it.guardTours
            }
    }

    override fun getPositionEvents(): Observable<Position> =
        events(Position::class.java, "pos_post")

    /**
     * Uses the Type overload of events so that the generic list type reaches Gson.
     */
    override fun getWaypointDelete(): Observable<ArrayList<Waypoint>> =
        events(waypoints, "waypoint_delete")

    /**
     * An event matching either name is parsed into the same list type.
     */
    override fun getWaypointUpdate(): Observable<ArrayList<Waypoint>> =
        events(
            waypoints,
            "waypoint_update",
            "waypoint_create")

    override fun getGuardTourLiteEvents(): Observable<GuardTourLite> = eventSourceObservable
        .filter(this::guardTourFilter)
        .map(this::mapEventToGuardTourLite)

    /**
     * The event is accepted if its name contains the event string of any GuardToursEventsLite
     * value; a null name is rejected.
     */
    private fun guardTourFilter(event: SseData): Boolean =
        GuardToursEventsLite.values().any { event.event?.contains(it.event) ?: false }

    private fun mapEventToGuardTourLite(event: SseData): GuardTourLite =
        gson.fromJson(event.data, GuardTourLite::class.java).apply {
            // If several values match, forEach overwrites the field each time, so the last match
            // in values() order wins.
            GuardToursEventsLite.values().filter {
                event.event?.contains(it.event) ?: false
            }.forEach {
                this.event = it
            }
        }

    /**
     * Filters with contains, not equality; for example, "pos_post" also matches "pos_post_x". This
     * Class overload logs the raw data, the target class and the parsed result.
     */
    private fun <T> events(clazz: Class<T>, vararg filters: String): Observable<T> =
        eventSourceObservable
            .filter { event ->
                filters.any { event.event?.contains(it) ?: false }
            }
            .map {
                Log.e(TAG, "it.data = ${it.data}")
                Log.e(TAG, "class = $clazz")
                val json = gson.fromJson(it.data, clazz)
                Log.e(TAG, "json = $json")
                json
            }

    /**
     * Same matching as the Class overload, but it takes a reflective Type so that generic types
     * such as ArrayList<Waypoint> can be parsed.
     */
    private fun <T> events(typeOfT: Type, vararg filters: String): Observable<T> =
        eventSourceObservable
            .filter { event ->
                filters.any { event.event?.contains(it) ?: false }
            }
            .map {
                val json = gson.fromJson<T>(it.data, typeOfT)
                json
            }

    override fun createIssueListener(): Observable<List<Int>> =
        eventSourceObservable
            .filter { it.event == "issue_create" }
            .map {
                // A parse failure becomes an empty list rather than an error, so the subscriber's
                // stream is not ended by bad data.
                try {
                    gson.fromJson<List<Int>>(it.data, object : TypeToken<List<Int>>() {}.type)
                } catch (ex: Exception) {
                    arrayListOf<Int>()
                }
            }

    override fun updateIssueListener(): Observable<List<Int>> =
        eventSourceObservable
            .filter { it.event == "issue_update" }
            .map {
                // Same fallback as createIssueListener: unparseable data emits an empty list.
                try {
                    gson.fromJson<List<Int>>(it.data, object : TypeToken<List<Int>>() {}.type)
                } catch (ex: Exception) {
                    arrayListOf<Int>()
                }
            }

    override fun deleteIssueListener(): Observable<List<Int>> =
        eventSourceObservable
            .filter { it.event == "issue_delete" }
            .map {
                // Same fallback: unparseable data emits an empty list.
                try {
                    gson.fromJson<List<Int>>(it.data, object : TypeToken<List<Int>>() {}.type)
                } catch (ex: Exception) {
                    arrayListOf<Int>()
                }
            }

    override fun addUserGroupListener(): Observable<AddUserGroupEventResponse> = eventSourceObservable
        .filter { it.event == "group_member_add" }
        .map {
            // A parse failure yields a placeholder with id -1, which the filter after map then
            // drops, so subscribers never see it.
            try {
                gson.fromJson(it.data, AddUserGroupEventResponse::class.java)
            } catch (ex: java.lang.Exception) {
                AddUserGroupEventResponse(-1, "", emptyList<Int>())
            }
        }
        .filter { it.id != -1 }

    override fun removeUserGroupListener(): Observable<RemoveUserGroupEventResponse> = eventSourceObservable
        .filter { it.event == "group_member_remove" }
        .map {
            // The placeholder id -1 marks a failed parse, and the filter after map removes it.
            try {
                gson.fromJson(it.data, RemoveUserGroupEventResponse::class.java)
            } catch (ex: java.lang.Exception) {
                RemoveUserGroupEventResponse(-1, -1)
            }
        }
        .filter { it.id != -1 }

    override fun removeGroupListener(): Observable<kotlin.collections.List<kotlin.Int>> = eventSourceObservable
        .filter { it.event == "group_delete" }
        .map {
            // No filter follows, so a parse failure reaches subscribers as an empty list.
            try {
                gson.fromJson<List<Int>>(it.data, object : TypeToken<List<Int>>() {}.type)
            } catch (ex: Exception) {
                listOf<Int>()
            }
        }

    override fun updateGroupListener(): Observable<GroupResponse> = eventSourceObservable
        .filter { it.event == "group_update" }
        .map {
            // A failed parse gives a GroupResponse with id -1, which the filter after map
            // discards.
            try {
                gson.fromJson(it.data, GroupResponse::class.java)
            } catch (ex: Exception) {
                GroupResponse(-1, -1, "", listOf())
            }
        }
        .filter { it.id != -1 }
}
