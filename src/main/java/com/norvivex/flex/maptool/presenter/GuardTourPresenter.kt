/*
 * Keeps a map of this user's guard tours in sync with the server and pushes the tour list, the
 * running tour id, checkpoint updates, a countdown and errors to a view through Rx subjects. The
 * init block polls the list every ten minutes while no tour runs and every ten seconds while
 * startedGuardtour holds a tour id. It also reacts to state-change events pushed by the
 * interactor. Each poll asks for the tour count first, then either reloads everything or fetches
 * only tours updated after the newest updatedAt seen so far. Nothing reaches the view until
 * bindView subscribes it; the BehaviorSubjects replay their last value to a late view.
 */
package com.norvivex.flex.maptool.presenter

import android.util.Log

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import com.norvivex.connectiongateway.retrofit.beans.AssignGuardTourBody
import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.DateFilter
import com.norvivex.connectiongateway.retrofit.beans.GuardToorGPS
import com.norvivex.connectiongateway.retrofit.beans.GuardTour
import com.norvivex.connectiongateway.retrofit.beans.GuardTourLite
import com.norvivex.connectiongateway.retrofit.beans.GuardTourQrCode
import com.norvivex.connectiongateway.retrofit.beans.GuardTours
import com.norvivex.connectiongateway.retrofit.beans.GuardToursEventsLite
import com.norvivex.flex.maptool.MaptoolManager
import com.norvivex.flex.maptool.view.GuardToorView
import com.norvivex.flex.utils.Presenter
import com.norvivex.flex.utils.errors.BaseBusinessThrowable
import com.norvivex.flex.utils.errors.ThrowableConverter
import com.norvivex.flex.utils.errors.throwables.HttpBusinessException
import com.norvivex.flex.utils.repeatIn

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.concurrent.TimeUnit

class GuardTourPresenter constructor(private val interactor: MaptoolManager, val userId : Int)
    : Presenter() {

    /**
     * Keyed by tour id; addAll keeps only tours whose userId matches this presenter's userId.
     */
    private val guardTourMap = InnerHashMap()

    companion object {
        @JvmField
        val TAG = GuardTourPresenter::class.java.simpleName
    }

    val guardTours = BehaviorSubject.create<Collection<GuardTour>>()
    private val errors = PublishSubject.create<BaseBusinessThrowable>()
    /**
     * For timer = 3, intervalRange emits 0..3, mapped to 3, 2, 1, 0; a zero or negative timer
     * yields a single -1, which means no countdown.
     */
    private fun refreshTimer(timer: Long): ObservableSource<Long> = if (timer <= 0) {
        Observable.just(-1L)
    } else {
        // counts down from timer to 0, one value per second
        Observable.intervalRange(0, 1 + timer, 0, 1, TimeUnit.SECONDS)
                .map { aLong ->

                    timer - aLong
                }
    }
    /**
     * Id of the running tour; -1 means none is running and also selects the slow polling rate.
     */
    private val startedGuardtour = BehaviorSubject.createDefault(-1)
    /**
     * Carries a single tour after one of its checkpoints is marked visited, for view.updateTour.
     */
    private val guardTourUpdater = PublishSubject.create<GuardTour>()
    /**
     * Seconds left reported by the server; each new value restarts the countdown through switchMap
     * in init.
     */
    private val timeLeft = BehaviorSubject.create<Long>()
    /**
     * Mutated in place by updateFilterDate; starting at the epoch makes the first incremental
     * request cover every tour.
     */
    private val dateFilter = DateFilter(date = Date(0))
    /**
     * Parses scanned codes, with dates in the RFC 3339 format used by the Retrofit factory.
     */
    private val gson = GsonBuilder().setDateFormat(RetrofitServiceFactory.RFC_3339_DATE_FORMAT).create()

    /**
     * Latest countdown tick forwarded to the view; -1 means no countdown.
     */
    private val timer = BehaviorSubject.createDefault(-1L)

    init {

        // polls the tour list rarely while no tour is running, often while one is
        startedGuardtour.compose(bindToLifecycle<Int>())
                .distinctUntilChanged()
                .switchMap {
                    // Both intervals start at 0, so every change of the running id triggers an
                    // immediate poll before the regular period begins.
                    return@switchMap if (it < 0) {
                        startedGuardtour.compose(bindToLifecycle<Int>())
                                .distinctUntilChanged()
                                .switchMap { Observable.interval(0L, 10L, TimeUnit.MINUTES) }
                    } else {
                        startedGuardtour.compose(bindToLifecycle<Int>())
                                .distinctUntilChanged()
                                .switchMap { Observable.interval(0L, 10L, TimeUnit.SECONDS) }
                    }
                }
                .compose(bindToLifecycle<Long>())
                .doOnError { throwable -> throwable.printStackTrace() }
                .doOnNext { aLong -> updateGuardTourList() }
                .retryWhen(repeatIn(10L, bindToLifecycle<Throwable>()))
                .compose(bindToLifecycle<Long>())
                .subscribe()


        // Pushed tour events, such as started, checkpoint or finished, are handled in
        // guardTourStateChanged.
        interactor.getGuardTourStateChanged()
                .compose(bindToLifecycle<GuardTourLite>())
                .doOnError { throwable -> throwable.printStackTrace() }
                .doOnNext { this.guardTourStateChanged(it) }
                .subscribe()

        // switchMap disposes the previous countdown, so only the newest time-left value keeps
        // ticking.
        timeLeft
                .compose(bindToLifecycle<Long>())
                .switchMap (this::refreshTimer)
                .compose(bindToLifecycle<Long>())
                .doOnError{
                    it.printStackTrace()
                }
                .doOnNext { timer.onNext(it) }
                .subscribe()
    }


    /**
     * Fetches the count first to decide between a full reload and an incremental fetch; errors go
     * to the view before the retry.
     */
    fun updateGuardTourList() {
        interactor.guardTourCount()
                .map { guardToursCount -> guardToursCount.count }
                .switchMap {
                    // A count smaller than the map, such as 4 against 5 held tours, means tours
                    // disappeared on the server, so the map is cleared and the unfiltered list is
                    // fetched.
                    if (it < guardTourMap.size) {
                        guardTourMap.clear()
                        interactor.guardTourList()
                    } else {
                        interactor.guardTourList(dateFilter)
                    }
                }
                .doOnNext { guardTours -> updateGuardTours(guardTours.guardTours) }
                .doOnNext { guardTours -> updateFilterDate(guardTours) }
                .doOnError { errors.onNext(ThrowableConverter.convertToBusiness(it)) }
                .retryWhen(repeatIn(5L, 2L))
                .compose(bindToLifecycle<GuardTours>())
                .subscribe()
    }

    /**
     * Advances the filter date to the newest updatedAt in the response; tours without updatedAt
     * and empty responses leave it unchanged, and it never moves backwards.
     */
    private fun updateFilterDate(guardTours: GuardTours) {
        var newDate = dateFilter.date
        guardTours.guardTours.forEach { guardTour ->
            guardTour.updatedAt?.let {
                if (newDate.before(it)) {
                    newDate = it
                }
            }
        }

        dateFilter.date = newDate
    }

    /**
     * Events with a null event are ignored; created, updated and deleted events cause no action
     * here.
     */
    private fun guardTourStateChanged(guardTour: GuardTourLite) {
        guardTour.event?.let {
            val id = guardTour.guardTourId
            when (it) {
                GuardToursEventsLite.GUARD_TOUR_STARTED -> {
                    setStartedGuardtour(id)
                    updateTimer(id)
                }
                GuardToursEventsLite.GUARD_TOUR_CREATED -> {
                }
                GuardToursEventsLite.GUARD_TOUR_FINISHED -> {
                    setStartedGuardtour(-1)
                }
                GuardToursEventsLite.GUARD_TOUR_STOPPED -> {
                    setStartedGuardtour(-1)
                }
                GuardToursEventsLite.GUARD_TOUR_CHECKPOINT -> {
                    updateCheckPoints(guardTour)
                    updateTimer(id)
                }
                GuardToursEventsLite.GUARD_TOUR_UPDATED -> {
                }
                GuardToursEventsLite.GUARD_TOUR_DELETED -> {

                }
                else -> {
                    // Thrown inside doOnNext, so it ends the event subscription set up in init as
                    // an error.
                    throw RuntimeException("unexpected GuardTour type!")
                }
            }
        }
    }

    /**
     * Negative ids, such as -1 for no running tour, skip the request; a result restarts the
     * countdown via timeLeft.
     */
    private fun updateTimer(id: Int) {
        if (id < 0) return
        interactor.getGuardTourTimeLeft(id)
                .subscribe({
                    timeLeft.onNext(it)
                })
    }

    /**
     * Null or empty input is ignored, so an empty incremental response emits nothing. Otherwise
     * the list emitted is the map's live values view, not a copy.
     */
    fun updateGuardTours(guardTours: Collection<GuardTour>?) {
        Log.d(TAG, "updateGuardTours() " + guardTours)

        guardTours?.let {
            if (it.isNotEmpty()) {
                guardTourMap.addAll(guardTours)
                this.guardTours.onNext(guardTourMap.values)
                checkStarted()
            }
        }
    }

    /**
     * The first started tour in HashMap iteration order becomes the running tour; if none is
     * started, -1 is emitted, which also clears all visited flags.
     */
    private fun checkStarted() {
        for (guardTour in guardTourMap.values) {
            val id = guardTour.id
            if (guardTour.started) {
                setStartedGuardtour(id)
                return
            }
        }
        setStartedGuardtour(-1)
    }

    /**
     * Removes tours by id, then re-emits the list and recomputes the running tour just as
     * updateGuardTours does.
     */
    fun deleteGuardTours(guardTours: java.util.ArrayList<GuardTour>) {
        Log.d(TAG, "updateGuardTours() " + guardTours)

        guardTourMap.removeAll(guardTours)
        this.guardTours.onNext(guardTourMap.values)
        checkStarted()
    }

    /**
     * Emits the id before clearing flags. On -1, every checkpoint of every tour is reset to
     * unvisited, so a later start shows a fresh tour.
     */
    private fun setStartedGuardtour(id: Int) {
        startedGuardtour.onNext(id)
        if (id == -1) {
            for (gt in guardTourMap.values) {
                gt.geoPoints?.forEach { gp -> gp.visited = false }
            }
        }
    }

    /**
     * Every subscription ends with the view's lifecycle and delivers on the main thread. The empty
     * ObservableSource used in onErrorResumeNext never emits or completes, so a failed stream
     * simply goes quiet.
     */
    fun bindView(view: GuardToorView) {

        // Uses the overload of checkStarted that emits only when a started tour exists and never
        // emits -1.
        guardTours
                .compose(bindToViewLifecycle<Collection<GuardTour>>(view))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { checkStarted(it) }
                .onErrorResumeNext(ObservableSource<Collection<GuardTour>> { })
                .subscribe { view.addTours(it) }

        // For each running id, the view gets the matching tour, or the first tour when none
        // matches (including for -1), then the remaining time is requested.
        startedGuardtour
                .compose(bindToViewLifecycle<Int>(view))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { id ->
                    val tours = guardTours.value
                    if (tours != null && tours.isNotEmpty()) {
                        var active = tours.first()
                        for (guardTour in tours) {
                            if (id != null && guardTour.id == id) {
                                active = guardTour
                                break
                            }
                        }

                        view.setStarted(active, id)
                    }
                    updateTimer(id)
                }
                .onErrorResumeNext(ObservableSource<Int> { })
                .subscribe()

        guardTourUpdater
                .compose(bindToViewLifecycle<GuardTour>(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.updateTour(it) }, { it.printStackTrace() })


        timer.compose(bindToViewLifecycle<Long>(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({view.updateTime(it)}, {it.printStackTrace()})

        errors.compose(bindToViewLifecycle<BaseBusinessThrowable>(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.onError(it) }, { it.printStackTrace() })
    }

    /**
     * Unlike the no-argument version, finding no started tour leaves startedGuardtour unchanged.
     */
    private fun checkStarted(guardTours: Collection<GuardTour>) {
        for (guardTour in guardTours) {
            val id = guardTour.id
            if (guardTour.started) {
                startedGuardtour.onNext(id)
                break
            }

        }
    }

    /**
     * Sends the last known location, or 0.0, 0.0 when none is available; failures go to the view's
     * error stream and are then swallowed.
     */
    fun startGuardToor(guardTour: GuardTour, userID: AssignGuardTourBody.UserID) {

        interactor.lastLocation?.let {
            val gps = GuardToorGPS(it.latitude, it.longitude)
            val body = AssignGuardTourBody(userID, gps, guardTour.id, 0)
            interactor.assignGuardTour(body)
                    .compose(bindToLifecycle<BaseResponse>())
                    .doOnError { errors.onNext(ThrowableConverter.convertToBusiness(it)) }
                    .onErrorResumeNext(ObservableSource<BaseResponse> { })
                    .subscribe()
        } ?: let {
            val gps = GuardToorGPS(0.0, 0.0)
            val body = AssignGuardTourBody(userID, gps, guardTour.id, 0)
            interactor.assignGuardTour(body)
                    .compose(bindToLifecycle<BaseResponse>())
                    .doOnError { errors.onNext(ThrowableConverter.convertToBusiness(it)) }
                    .onErrorResumeNext(ObservableSource<BaseResponse> { })
                    .subscribe()
        }
    }

    /**
     * Only JSON codes whose type is "guard_tour_point" are sent, as the raw string, to the QR or
     * NFC approval call chosen by mode. Other types and modes do nothing, malformed JSON is
     * ignored, and errors from the approval call are swallowed without reaching the view.
     */
    fun onCodeReceived(qrCode: String, mode: String) {
        Log.d(TAG, "onCodeReceived() called with: qrCode = [$qrCode]")
        try {
            val code = gson.fromJson(qrCode, GuardTourQrCode::class.java) ?: return
            val result =
                if (code.type == "guard_tour_point") {
                    when (mode) {
                        MaptoolManager.QR -> interactor.approvePointQr(qrCode)
                        MaptoolManager.NFC -> interactor.approvePointNfc(qrCode)
                        else -> Observable.empty()
                    }
                } else {
                    Observable.empty()
                }
            result.compose(bindToLifecycle<BaseResponse>())
                    .onErrorResumeNext(ObservableSource<BaseResponse> { })
                    .subscribe()
        } catch (e: JsonSyntaxException) {
        }
    }

    /**
     * A checkpoint for a tour other than the running one is reported to the view, but processing
     * continues. Unknown tour ids stop here.
     */
    private fun updateCheckPoints(guardTour: GuardTourLite) {
        if (startedGuardtour.value != guardTour.guardTourId) {
            errors.onNext(HttpBusinessException("Unknown guardtour updated!"))
        }

        val gt = guardTourMap[guardTour.guardTourId] ?: return

        gt.geoPoints?.let {
            for (gp in it) {
                // Only the first point whose pointNum equals the event's pointId is marked
                // visited.
                if (gp.pointNum == guardTour.pointId) {
                    gp.visited = true
                    break
                }
            }
        }

        guardTourUpdater.onNext(gt)
    }

    /**
     * Returns the map's live values view, so later map changes show through it.
     */
    fun getGuardTours(): Collection<GuardTour> {
        return this.guardTourMap.values
    }

    /**
     * Declared inner so that addAll can read the presenter's userId.
     */
    inner class InnerHashMap : HashMap<Int, GuardTour>(){
        fun removeAll(guardTours: ArrayList<GuardTour>) {
            for(guardTour in guardTours) {
                this.remove(guardTour.id)
            }
        }

        // keeps only the tours of this presenter's user
        fun addAll(guardTours: Collection<GuardTour>) {
            // With userId 7, incoming tours of user 7 are inserted or replaced by id, and incoming
            // tours of user 8 are removed if the map holds them.
            guardTours.filter { it.userId == userId }
                    .forEach { gt ->
                        this.put(gt.id, gt)
            }

            guardTours.filter { it.userId != userId }.forEach { this.remove(it.id) }
        }
    }
}
