/*
 * Runs the indoor map screen and a deep-map screen from reactive streams. It subscribes to the
 * user's own position updates, turns own and other users' positions into markers, and caches those
 * markers by user name. It redraws them 100 ms after the last new marker arrives or on a 5 s
 * timer. The displayed level always goes through feature.openMapByLevelId: both manual level
 * selection and located-level auto-switching push into it, and isAutochangeMap decides whether
 * position updates may move the map. Markers are drawn only after bindView or bindDeepMapView has
 * subscribed to markersCanvas, because markers emitted to that PublishSubject before then are
 * lost. subscribeToUpdatePositions feeds positionUpdateSubject, and stop or a not-trained failure
 * tears that feed down.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.annotation.SuppressLint
import android.content.Intent
import android.provider.Settings
import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.InLog
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.common_entities.DeepMapDetails
import com.norvivex.flex.features.indoor.common_entities.DeepMapHomeData
import com.norvivex.flex.features.indoor.common_entities.DeepMapUtils
import com.norvivex.flex.features.indoor.common_entities.InResult
import com.norvivex.flex.features.indoor.common_entities.IndoorDialog
import com.norvivex.flex.features.indoor.common_entities.IndoorException
import com.norvivex.flex.features.indoor.common_entities.IndoorExceptionLocationNotTrained
import com.norvivex.flex.features.indoor.common_entities.IndoorExceptionNoGps
import com.norvivex.flex.features.indoor.common_entities.IndoorMessage
import com.norvivex.flex.features.indoor.common_entities.IndoorPositionContentCover
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel
import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorDeepMapFragment
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorUserFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel.OnLocationClickListener
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Both flags are fixed at construction. useGlobalCoordinate makes visibility checks and marker
 * positions use GPS coordinates instead of pixel coordinates, and it keeps bindView from setting
 * up the 2D drawer and timer. deepMapDemoMode skips level file lookup and the deep-map file
 * readiness check.
 */
class UserPresenter(private val feature: IndoorFeature,
                    private val useGlobalCoordinate: Boolean,
                    private val deepMapDemoMode: Boolean) : Presenter() {

    companion object {
        /**
         * Serves both as the redraw timer period and as the minimum gap since the last redraw
         * before a timer tick may draw.
         */
        const private val REDRAW_INTERVAL: Long = 5 * 1000L//ms
        /**
         * 5000 * 12 = 60000 ms; a non-emergency marker whose timestamp is older than this is
         * hidden and evicted from markersCached.
         */
        const private val MAX_MARKER_AGE: Int = REDRAW_INTERVAL.toInt() * 12
        /**
         * Fallback height passed to DeepMapHomeData when a marker's level is not found in
         * mLocationsWithLevel.
         */
        const private val DEFAULT_DEEPMAP_FLOOR_FOCUS: Double = 10.0
    }

    /**
     * Set by the debounced drawers. Example: a debounced redraw at t=3000 makes the timer tick at
     * t=5000 fail (5000 > 8000 is false), so the next drawing tick is at t=10000. At 0, every tick
     * passes.
     */
    private var lastRedraw: Long = 0L
    /**
     * Copy of the current user's latest marker, re-emitted after a map file loads so the own
     * position reappears after clearMap.
     */
    private var mUserMarker: DrawMarker? = null
    private var mUserDroplist: UserDroplist? = null

    /**
     * last scale of current map
     */
    private var mapScale = AtomicReference<Float>(0F)
    /**
     * last center position coordinates of current map
     */
    private var mapCenterXY = AtomicReference<SimplePoint>(SimplePoint(0F, 0F))
    /**
     * allow to change map with current user position
     */
    private var isAutochangeMap = AtomicBoolean(true)
    /**
     * last level id with current user position
     */
    private val levelIdLocated = AtomicInteger(0)
    /**
     * level id of the displayed map
     */
    private val levelIdDisplayed = AtomicInteger(0)

    /**
     * Returns an empty LocationWithLevel when levels are not loaded, when no level is displayed
     * (0), or when the displayed id is not in the list.
     */
    val mSelectedLevelId: LocationWithLevel get() {
        return if (mLocationsWithLevel.isNotEmpty() && levelIdDisplayed.get() != 0) mLocationsWithLevel.find { l -> l.levelId == levelIdDisplayed.get() } ?: LocationWithLevel() else LocationWithLevel()
    }

    /**
     * cached markers in memory
     */
    private val markersCached = ConcurrentHashMap<String, DrawMarker>()
    /**
     * Keyed by user name but searched by userId. wasShown marks an item whose level has already
     * been jumped to once.
     */
    private val emergencyItems = ConcurrentHashMap<String, EmergencyItem>()

    /**
     * last user position coordinates
     * used to center on map when FAB-button is clicked
     */
    private val lastOwnPositionXY = AtomicReference<SimplePoint>(SimplePoint(0F, 0F))

    /**
     * Forwards GPS on/off changes from gpsIsChanged to the bound view.
     */
    private val gpsListener = PublishSubject.create<Boolean>()
    /**
     * Carries every new marker to whichever drawer is subscribed; nothing is buffered.
     */
    private val markersCanvas = PublishSubject.create<DrawMarker>()
    private val handleIntent = PublishSubject.create<Intent>()
    private val deepMapDetailsSubject = PublishSubject.create<DeepMapDetails>()
    private val emergencyLevelSelectSubject = PublishSubject.create<EmergencyItem>()
    /**
     * Has a value from creation because of its default, which is what the value!! reads below rely
     * on.
     */
    private val probingModeSubject = BehaviorSubject.createDefault<Boolean>(false)
    /**
     * A BehaviorSubject, so it keeps the last result, failures included, for
     * getDeepMapHomingPosition and for a view bound later.
     */
    private val positionUpdateSubject = BehaviorSubject.create<InResult<IndoorPositionContentCover>>()

    /**
     * Holds only the position-update subscription and the pending delayed resubscribe; clear()
     * cancels both and leaves the container usable.
     */
    private var mDisposable = CompositeDisposable()

    /**
     * Replaced wholesale whenever levels load; used for every levelId-to-location lookup.
     */
    val mLocationsWithLevel: MutableList<LocationWithLevel> = ArrayList()

    var dataG = UserFragmentData()

    var deepDataG = UserDeepFragmentData()

    /**
     * Disposes first so that repeated calls, from the retry action or the delayed resubscribe,
     * never stack two observers.
     */
    fun subscribeToUpdatePositions() {
        InLog.log("subscribeToUpdatePositions started")
        disposeUpdatePositions()
        InLog.log("subscribeToUpdatePositions: adding observer")
        // disposeUpdatePositions has just called stopUpdates, so this subscription starts from a
        // stopped locating case.
        mDisposable.add(feature.userLocatingCase.getOwnPositions()
                .subscribe(
                        { result -> processUpdatePositionsResult(result) },
                        { error ->
                            resubscribeToPositionsUpdateDelayed()
                            CrashSilentHandler(error)
                        }
                ))
        InLog.log("subscribeToUpdatePositions ended")
    }

    /**
     * Both outcomes reach the view pipeline, where isPositionResolved turns failures into user
     * messages.
     */
    private fun processUpdatePositionsResult(positionsResult: InResult<IndoorPositionContentCover>) {
        if (positionsResult.isSuccess) {
            InLog.log("processUpdatePositionsResult: success")
            positionUpdateSubject.onNext(positionsResult)
        } else {
            // Failures also reach positionUpdateSubject; a not-trained failure also stops updates
            // with no retry.
            positionUpdateSubject.onNext(positionsResult)
            if (positionsResult.getErrorOrNull() is IndoorExceptionLocationNotTrained) {
                InLog.log("processUpdatePositionsResult: failure, not trained")
                disposeUpdatePositions()
            }
        }
    }

    /**
     * Also cancels a pending delayed resubscribe, because that timer lives in the same
     * mDisposable.
     */
    fun disposeUpdatePositions() {
        InLog.log("disposeUpdatePositions")
        mDisposable.clear()
        feature.userLocatingCase.stopUpdates()
    }

    /**
     * Resubscribes once, 5 s later on the main thread. The inner subscribeToUpdatePositions clears
     * mDisposable again, which disposes this already-fired timer.
     */
    private fun resubscribeToPositionsUpdateDelayed() {
        InLog.log("resubscribeToPositionsUpdateDelayed started")
        disposeUpdatePositions()
        mDisposable.add(Observable.just(0)
                .delay(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            InLog.log("resubscribeToPositionsUpdateDelayed: adding observer")
                            subscribeToUpdatePositions()
                        },
                        { error -> CrashSilentHandler(error) }
                ))
        InLog.log("resubscribeToPositionsUpdateDelayed ended")
    }

    /**
     * Wires every 2D map stream to the view through bindToViewLifecycle. Calling it replaces the
     * droplist and its click listener.
     */
    @SuppressLint("CheckResult")
    fun bindView(view: IIndoorUserFragment, userDropList: UserDroplist) {
        mUserDroplist = userDropList
        // The droplist's click result is whatever onLevelUserSelected returns, so a refused level
        // can be reported back to the list.
        mUserDroplist?.setLocationClickListener(object : OnLocationClickListener {
            override fun onLocationClick(item: LocationWithLevel): Boolean {
                return onLevelUserSelected(item.levelId)
            }
        })

        if (!useGlobalCoordinate) {
            setupMarkersDrawer(view)

            // Periodic redraw, so markers that expire are removed even when no new marker arrives.
            // It clears the map and draws only markers that pass isMarkerPresentAndAlive.
            Observable.interval(REDRAW_INTERVAL, TimeUnit.MILLISECONDS)
                    .compose(bindToViewLifecycle(view))
                    .filter({ System.currentTimeMillis() > lastRedraw + REDRAW_INTERVAL })
                    .map({ markersCached.values })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { value ->
                                view.clearMap()
                                // The filter also evicts expired markers from markersCached as a
                                // side effect.
                                value
                                        .filter({ isMarkerPresentAndAlive(it) })
                                        .forEach({ view.setMarker(it) }) },
                            { CrashSilentHandler(it) })
        }

        // doOnEach also runs for error and completion notifications. Their value is null, so ?:
        // true treats them as ready; only an empty list yields false.
        feature.mapDataCase.getLocationsWithLevels(deepMapDemoMode)
                .subscribeOn(Schedulers.io())
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEach({
                    view.toggleUiVisibility(it.value?.isNotEmpty() ?: true)
                    view.toggleProgress(it.value?.isNotEmpty() ?: true)
                    onLevelsReady(it.value?.isNotEmpty() ?: true)
                })
                .subscribe(
                        { locationsWithLevels ->
                            mLocationsWithLevel.clear()
                            mLocationsWithLevel.addAll(locationsWithLevels)
                            view.setLevelsList(locationsWithLevels)
                            // When no level has been opened yet (value 0), opens the last level in
                            // the list. For example, levels with ids [3, 7, 9] open 9. Otherwise
                            // the droplist is resynced to the displayed level.
                            if (feature.openMapByLevelId.value == 0 && !locationsWithLevels.isEmpty()) {
                                feature.openMapByLevelId.onNext(locationsWithLevels.elementAt(locationsWithLevels.size - 1).levelId)
                            } else {
                                mUserDroplist?.setCurrentLocation(levelIdDisplayed.get())
                            }
                        },
                        { CrashSilentHandler(it) })

        // 0 means no level and is dropped. distinctUntilChanged stops the frequent same-level
        // pushes from auto-switching from reloading the file. switchMap drops a pending file
        // lookup when another level is chosen.
        feature.openMapByLevelId
                .compose(bindToViewLifecycle(view))
                .filter { it != 0 }
                .distinctUntilChanged()
                .doOnNext { levelId -> levelIdDisplayed.set(levelId); mUserDroplist?.setCurrentLocation(this.levelIdDisplayed.get()) }
                .switchMap { levelID ->
                    if (!deepMapDemoMode)
                        // In demo mode no level file is looked up and an empty path is passed to
                        // setMapFile.
                        feature.mapDataCase.getLevelFilePath(levelID)
                    else
                        Observable.just("")
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Restores the remembered scale and center before loading the file;
                    // mapCenterXY reaches the view only here.
                    view.clearMap()
                    view.setScaleCenterState(this.mapScale.get(), this.mapCenterXY.get())
                    view.setMapFile(it)
                    // Redraws the own marker right after the map is replaced.
                    mUserMarker?.let { markersCanvas.onNext(it) }
                }, { CrashSilentHandler(it) })

        val positionValues = positionUpdateSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
        // isPositionResolved shows error messages as a side effect, so every failed result
        // produces a message before being dropped.
        val visiblePositions = positionValues
                .filter(::isPositionResolved)
                .map { it.getOrDefault(IndoorPositionContentCover.default) }
                .filter(::onlyVisibleMarkers)

        // Own positions may switch the displayed level, then become a POINT marker whose
        // coordinates are remembered for the center button.
        visiblePositions
                .doOnNext { updateViewWithLevel(it.indoorPosition.levelId ?: 0) }
                .map(::createOwnMarker)
                .doOnNext { lastOwnPositionXY.set(SimplePoint(it.x, it.y)) }
                .subscribe(markersCanvas::onNext, { CrashSilentHandler(it) })

        // Other users' positions also update emergencyItems inside createOthersMarker and become
        // EMERGENCY or PIN markers.
        feature.userLocatingCase.getOthersPositions()
                .compose(bindToViewLifecycle(view))
                .filter(::onlyVisibleMarkers)
                .map { createOthersMarker(it) }
                .subscribe(markersCanvas::onNext, { CrashSilentHandler(it) })

        handleIntent
                .compose(bindToViewLifecycle(view))
                .subscribe(view::handleIntent, { CrashSilentHandler(it) })

        gpsListener
                .compose(bindToViewLifecycle(view))
                .subscribe { view.gpsChanged(it) }

        // throttleFirst handles only the first request in any 5 s window and drops the rest.
        emergencyLevelSelectSubject
                .compose(bindToViewLifecycle(view))
                .throttleFirst(5, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val userName = it.userName
                    // Setting wasShown keeps requestEmergencyLevelSelect from emitting this item
                    // again until updateEmergencyItems replaces it.
                    it.wasShown = true
                    this.emergencyItems.put(userName, it)
                    // Goes through the normal selection path, which also turns off auto-change of
                    // the map.
                    onLevelUserSelected(it.levelId)
                }

        feature.trainingEnabledCase.trainingEnabled()
                .compose(bindToViewLifecycle(view))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe { view.enableTraining(it) }

        // gpsListener only emits on changes, so the GPS state at bind time is pushed to the view
        // directly.
        if (!feature.isGpsEnabled) {
            view.gpsChanged(false)
        }

    }

    /**
     * In demo mode this returns after requesting the demo file, so the redraw timer and the
     * deepMapDetailsSubject subscription are never set up in that mode.
     */
    @SuppressLint("CheckResult")
    fun bindDeepMapView(view: IIndoorDeepMapFragment) {

        setupDeepMapMarkersDrawer(view)

        probingModeSubject
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .skip(1)
                .subscribe { view.setCoordsProbingMode(it) }

        if (deepMapDemoMode) {
            feature.deepMapDemoDataCase.getDeepMapDemoFilePath()
                    .compose(bindToViewLifecycle(view))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // An empty or blank demo path is reported as deep map not found.
                        if (it.isBlank()) {
                            onDeepMapFileSelectFail()
                        } else {
                            view.setDemoMap(it)
                        }
                    }, { CrashSilentHandler(it) })
            return
        } else {
        /* Real deep map mode */
            feature.openMapByLevelId
                    .compose(bindToViewLifecycle(view))
                    .filter { feature.mapDataCase.deepMapDownloadFinished() }
                    .filter { it != 0 }
                    .delay(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .switchMap {
                        // A level missing from mLocationsWithLevel becomes Pair(-1, ""), and the
                        // blank path then shows the not-found message.
                        val mLocation = mLocationsWithLevel.find { l -> l.levelId == it }
                        if (mLocation != null) {
                            feature.mapDataCase.getDeepMapFilePath(mLocation.locationId)
                                    .map { fileUri -> Pair(mLocation.levelId, fileUri) }
                        } else Observable.just(Pair(-1, ""))
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val levelId: Int = it.first
                        val fileUri: String = it.second
                        // The download check in the filter above runs when each level id is
                        // emitted; ids emitted before the download finished are dropped.
                        if (fileUri.isBlank()) {
                            onDeepMapFileSelectFail()
                        } else {
                            // Without stored home data for the level, the file is still opened
                            // with DeepMapUtils.NO_HOME_DATA.
                            val homeData: DeepMapHomeData? = feature.mapDataCase.getDeepMapHomeData(levelId)
                            if (homeData != null) {
                                deepMapDetailsSubject.onNext(DeepMapDetails(fileUri, homeData))
                            } else {
                                deepMapDetailsSubject.onNext(DeepMapDetails(fileUri, DeepMapUtils.NO_HOME_DATA))
                            }
                        }
                    }, { CrashSilentHandler(it) })
        }

        // Deep-map counterpart of the 2D timer: it hands the whole filtered list to
        // setDeepMapMarkers and does not clear the map first.
        Observable.interval(REDRAW_INTERVAL, TimeUnit.MILLISECONDS)
                .compose(bindToViewLifecycle(view))
                .filter({ System.currentTimeMillis() > lastRedraw + REDRAW_INTERVAL })
                .map({ markersCached.values })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { markers ->
                            val finalMarkers = markers
                                    .filter({ isMarkerPresentAndAlive(it) })
                            view.setDeepMapMarkers(finalMarkers)
                        },
                { CrashSilentHandler(it) })

        // Repeats of an equal DeepMapDetails are dropped. A home derived from live markers takes
        // precedence over the home data stored with the file.
        deepMapDetailsSubject
                .subscribeOn(Schedulers.io())
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe {
                    val homing: DeepMapHomeData = getDeepMapHomingPosition()
                    if (homing != DeepMapUtils.NO_HOME_DATA) {
                        view.setDeepMap(it.fileUri, homing.homeLat, homing.homeLon, homing.homeZ)
                    } else {
                        view.setDeepMap(it.fileUri, it.homeData.homeLat, it.homeData.homeLon, it.homeData.homeZ)
                    }
                }
    }


    /**
     * Called with false only for an empty level list. Pushing 0 opens no map, because the
     * pipelines filter 0 out, but it makes onTrainModeClick refuse.
     */
    private fun onLevelsReady(ready: Boolean) {
        if (!ready) {
            feature.openMapByLevelId.onNext(0)
            showNoLevelsMessage()
        }
    }

    private fun showNoLevelsMessage() {
        feature.notifyUserCase.showMessage(IndoorMessage(R.string.indoor_no_levels))
    }

    /**
     * Level ids of 0 or below are ignored; 0 is what a missing level id becomes. The located level
     * is recorded even when auto-change is off, so the center button can return to it.
     */
    private fun updateViewWithLevel(levelID: Int) {
        if (levelID > 0) {
            levelIdLocated.set(levelID)
            if (isAutochangeMap.get()) {
                mUserDroplist?.setCurrentLocation(levelID)
                feature.openMapByLevelId.onNext(levelID)
            }
        }
    }

    /**
     * Each marker is stored under its user name, so a newer marker replaces an older one for the
     * same user. Markers of unknown users all share the key "". After 100 ms without new markers,
     * one redraw draws the whole cache; for example, ten markers 20 ms apart give a single redraw.
     */
    @SuppressLint("CheckResult")
    private fun setupMarkersDrawer(view: IIndoorUserFragment) {
        markersCanvas
                .subscribeOn(Schedulers.io())
                .compose(bindToViewLifecycle(view))
                .map { markersCached.put(it.userName, it); markersCached.values }
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            view.clearMap()
                            it.filter({ isMarkerPresentAndAlive(it) })
                                    .forEach({ view.setMarker(it) })
                            lastRedraw = System.currentTimeMillis()
                        },
                        { CrashSilentHandler(it) })
    }

    /**
     * Same caching and debounce as the 2D drawer, but it sends the filtered list to the deep-map
     * view instead of clearing it and setting markers one by one.
     */
    @SuppressLint("CheckResult")
    private fun setupDeepMapMarkersDrawer(view: IIndoorDeepMapFragment) {
        markersCanvas
                .subscribeOn(Schedulers.io())
                .compose(bindToViewLifecycle(view))
                .map { markersCached.put(it.userName, it); markersCached.values }
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { markers ->
                            val finalMarkers = markers.filter ({ isMarkerPresentAndAlive(it) })
                            view.setDeepMapMarkers(finalMarkers)
                            lastRedraw = System.currentTimeMillis()
                        },
                { CrashSilentHandler(it) })
    }

    /**
     * position is visible only if it has coordinates and a known user;
     * users forbidden to send gps are hidden, unless it is the own position or an alert
     */
    private fun onlyVisibleMarkers(pos: IndoorPositionContentCover): Boolean {
        // The coordinate set that must be present depends on the mode, and the position also needs
        // a userId.
        var position: Boolean
        if (useGlobalCoordinate)
            position = pos.indoorPosition.gpsCoordinates != null && pos.indoorPosition.userId != null
        else
            position = pos.indoorPosition.pixelCoordinates != null && pos.indoorPosition.userId != null
        var visible = false
        // With no userManager nothing is visible. An unknown user returns false at once through
        // the non-local return from the inline let.
        feature.userManager?.let {
            val user = it.getUser(pos.indoorPosition.userId ?: 0) ?: return false
            // Users with the forbidden_to_send_gps flag are hidden, and their cached marker is
            // removed, unless the position is their own or an emergency or forced event.
            val forbidden: Boolean = user.getBooleanConfig("forbidden_to_send_gps")
            val isAlert = pos.isEmergency || pos.isForceEvent
            val isSelf = pos.indoorPosition.userId != null && pos.indoorPosition.userId == it.currentUser.id
            if (!isSelf && forbidden && !isAlert) {
                if (forbidden && !isAlert) {
                    removeDisappearedMarker(user.name)
                }
            } else {
                // The cached marker's age is refreshed even when this position lacks coordinates
                // and is itself not shown.
                resetDisappearMarkerTimer(user)
                visible = position
            }

        }
        return visible
    }

    /**
     * emergency markers ignore the level id if current mode is gps;
     * other markers must be on the displayed level and not older than MAX_MARKER_AGE,
     * expired ones are removed from cache
     */
    private fun isMarkerPresentAndAlive(marker: DrawMarker): Boolean {
        // Emergency markers never expire. In pixel mode they must be on the displayed level; in
        // GPS mode they are shown on any level.
        if (marker.type == DrawMarker.Type.EMERGENCY) {
            if (!useGlobalCoordinate && levelIdDisplayed.get() != marker.levelId) {
                return false
            }
        } else if (!(levelIdDisplayed.get() == marker.levelId && System.currentTimeMillis() - marker.timeStamp <= MAX_MARKER_AGE)) {
            if (System.currentTimeMillis() - marker.timeStamp > MAX_MARKER_AGE) {
                removeDisappearedMarker(marker.userName)
            }
            return false
        }
        return true
    }

    /**
     * Only refreshes a marker that is already cached; a user without a cached marker is
     * unaffected.
     */
    private fun resetDisappearMarkerTimer(user: User) {
        markersCached[user.name]?.let { it.timeStamp = System.currentTimeMillis() }
    }

    private fun removeDisappearedMarker(userName: String?) {
        userName?.let { markersCached.remove(it) }
    }

    /**
     * Filters out failures and shows the matching error feedback for each one as it is dropped.
     */
    private fun isPositionResolved(result: InResult<IndoorPositionContentCover>): Boolean {
        if (result.isFailure) {
            result.getErrorOrNull()?.let { handleError(it) }
            return false
        }
        return true
    }

    /**
     * A missing-GPS error shows a dialog whose button opens the location settings, plus a message
     * whose retry action resubscribes to position updates. Every other error shows only its title.
     */
    private fun handleError(error: IndoorException) {
        when (error) {
            is IndoorExceptionNoGps -> {
                feature.notifyUserCase.showDialog(IndoorDialog(
                    error.titleRes,
                    IndoorDialog.FormattedString(error.descrRes),
                    R.string.indoor_grs_enable_label,
                    ::showGpsSettings
                ))
                feature.notifyUserCase.showMessage(
                    IndoorMessage(
                        error.titleRes,
                        R.string.label_retry,
                        ::subscribeToUpdatePositions
                    )
                )
            }
            else -> {
                feature.notifyUserCase.showMessage(
                    IndoorMessage(
                        error.titleRes
                    )
                )
            }
        }
    }

    private fun createOwnMarker(pos: IndoorPositionContentCover): DrawMarker {
        return markerInflater(DrawMarker.Type.POINT, pos)
    }

    private fun createOthersMarker(pos: IndoorPositionContentCover): DrawMarker {
        updateEmergencyItems(pos)
        return markerInflater(if (pos.isEmergency) DrawMarker.Type.EMERGENCY else DrawMarker.Type.PIN, pos)
    }

    /**
     * A new emergency user is stored under their name, or "" if the user is unknown. A level
     * change replaces the item with one built from userId, name and the new level only, so flags
     * set on the old item are not carried over. A non-emergency position removes the user's item.
     */
    private fun updateEmergencyItems(pos: IndoorPositionContentCover) {
        val emerItem = emergencyItems.values.find { it.userId == pos.indoorPosition.userId }
        if (pos.isEmergency) {
            if (emerItem == null) {
                val emerId = pos.indoorPosition.userId ?: 0
                val emerName: String = feature.userManager?.getUser(emerId)?.name ?: ""
                emergencyItems.put(emerName, EmergencyItem(emerId, emerName, pos.indoorPosition.levelId ?: 0))
            } else {
                if (emerItem.levelId != pos.indoorPosition.levelId) {
                    // Register new level id
                    emergencyItems.put(emerItem.userName,
                            EmergencyItem(emerItem.userId, emerItem.userName, pos.indoorPosition.levelId ?: 0))
                }
            }
        } else {
            emerItem?.let { emergencyItems.remove(it.userName) }
        }
    }

    /**
     * In GPS mode x takes longitude and y latitude; in pixel mode x and y come from the pixel
     * coordinates. A missing coordinate or level becomes 0.
     */
    private fun markerInflater(type: DrawMarker.Type, pos: IndoorPositionContentCover): DrawMarker {
        val user = feature.userManager?.getUser(pos.indoorPosition.userId ?: 0)
        var posX: Double
        var posY: Double
        if (useGlobalCoordinate) {
            posX = pos.indoorPosition.gpsCoordinates?.lon ?: 0.toDouble()
            posY = pos.indoorPosition.gpsCoordinates?.lat ?: 0.toDouble()
        } else {
            posX = pos.indoorPosition.pixelCoordinates?.x ?: 0.toDouble()
            posY = pos.indoorPosition.pixelCoordinates?.y ?: 0.toDouble()
        }
        val marker = DrawMarker(posX.toFloat(), posY.toFloat(), user?.name ?: "", type, 0)
        marker.levelId = pos.indoorPosition.levelId ?: 0
        // Building a marker for the current user also overwrites mUserMarker, even when this is
        // called from getDeepMapHomingPosition.
        if (user != null && user.isCurrent) {
            mUserMarker = DrawMarker(marker.x, marker.y, user.name, type, marker.deviation)
        }
        return marker
    }

    /**
     * A null argument leaves the previous value; both values are applied only when the next map
     * file loads.
     */
    fun onMapStateChanged(scale: Float?, center: SimplePoint?) {
        scale?.let {
            mapScale.set(it)
        }
        center?.let { mapCenterXY.set(it) }
    }

    /**
     * Turns auto-change back on and sets the stored center to the last own position. If the
     * located level is already displayed, distinctUntilChanged suppresses the reload, so the
     * center waits for the next file load.
     */
    fun onFabCenterClick() {
        isAutochangeMap.set(true)
        mapCenterXY.set(lastOwnPositionXY.get())
        if (levelIdLocated.get() != 0) {
            mUserDroplist?.setCurrentLocation(levelIdLocated.get())
            feature.openMapByLevelId.onNext(levelIdLocated.get())
        }
    }

    /**
     * Turns auto-change back on before asking for the map data to be refreshed.
     */
    fun onRefreshMapAndData() {
        isAutochangeMap.set(true)
        feature.mapDataCase.refreshMapData()
    }

    fun onTrainModeClick() {
        // Training is offered only while openMapByLevelId holds a non-zero level.
        if (feature.openMapByLevelId.value != 0) {
            feature.changeViewCase.showTrainFragment()
        } else {
            showUnableTrainMessage()
        }
    }

    private fun showUnableTrainMessage() {
        feature.notifyUserCase.showMessage(IndoorMessage(
                R.string.indoor_train_fail_no_levels
        ))
    }

    fun omMapFileSelectFail() {
        feature.notifyUserCase.showMessage(R.string.map_not_found)
    }

    fun onDeepMapFileSelectFail() {
        feature.notifyUserCase.showMessage(R.string.deepmap_not_found)
    }

    /**
     * In GPS non-demo mode the level must be in the list and its deep map file must be ready. An
     * unknown level returns false silently; a known level whose file is not ready shows the
     * not-found message and returns false.
     */
    fun onLevelUserSelected(levelId: Int): Boolean {
        if (useGlobalCoordinate && !deepMapDemoMode) {
            val mLocation = mLocationsWithLevel.find { l -> l.levelId == levelId }
            if (mLocation != null) {
                if (feature.mapDataCase.isDeepMapFileReady(mLocation.locationId)) {
                    return processLevelUserSelected(levelId)
                }
                onDeepMapFileSelectFail()
            }
            return false
        }
        return processLevelUserSelected(levelId)
    }

    /**
     * A manual selection turns auto-change off until the center button or a refresh turns it back
     * on.
     */
    private fun processLevelUserSelected(levelId: Int): Boolean {
        isAutochangeMap.set(false)
        mUserDroplist?.setCurrentLocation(levelId)
        feature.openMapByLevelId.onNext(levelId)
        return true
    }

    fun requestEmergencyLevelSelect(levelId: Int, userName: String) {
        // Looks the item up by name and emits it only if it has not been shown yet.
        emergencyItems.values.find { it.userName == userName }?.let {
            if (!it.wasShown)
                emergencyLevelSelectSubject.onNext(it)
        }
    }

    private fun showGpsSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Launches the settings screen in a new task; the intent goes through handleIntent to the
        // bound view.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        handleIntent.onNext(intent)
    }

    override fun stop() {
        super.stop()
        // Stops position updates along with whatever the base stop does.
        disposeUpdatePositions()
    }

    /**
     * @param isTurned is user changed gps state turned on
     */
    fun gpsIsChanged(isTurned: Boolean) {
        // Every change reaches the view, but only switching GPS on restarts the scan.
        gpsListener.onNext(isTurned)
        if (isTurned)
            feature.restartScan()
    }

    fun toggleProbingMode() {
        val oldValue: Boolean = probingModeSubject.value!!
        probingModeSubject.onNext(!oldValue)
    }

    val probingModeStatus: Boolean get() {
        return probingModeSubject.value!!
    }

    /**
     * Priority is: the first live emergency marker, then the own position if the current user has
     * allow_isl, the last result succeeded, and the position is visible and alive, and otherwise
     * NO_HOME_DATA. For both markers the first DeepMapHomeData argument is the marker's y and the
     * second its x, and the height is the level's levelNum or 10.0.
     */
    private fun getDeepMapHomingPosition(): DeepMapHomeData {
        try {
            // isMarkerPresentAndAlive may evict expired markers from the cache while this list is
            // built.
            val markers: List<DrawMarker> = markersCached.values.filter(::isMarkerPresentAndAlive)
            val emerMarker: DrawMarker? = markers.find { it.type == DrawMarker.Type.EMERGENCY }
            if (emerMarker != null) {
                val lat: Double = emerMarker.x.toDouble()
                val lon: Double = emerMarker.y.toDouble()
                val deepMapLevel: Double = mLocationsWithLevel.find { it.levelId == emerMarker.levelId }?.levelNum?.toDouble() ?: DEFAULT_DEEPMAP_FLOOR_FOCUS
                return DeepMapHomeData(lon, lat, deepMapLevel)
            } else {
                feature.userManager?.let { userManager ->
                    val user: User? = userManager.currentUser
                    if (user != null) {
                        if (user.getBooleanConfig("allow_isl")) {
                            if (positionUpdateSubject.hasValue() && positionUpdateSubject.value!!.isSuccess) {
                                val latestPosition: IndoorPositionContentCover = positionUpdateSubject.value!!.getOrDefault(IndoorPositionContentCover.default)
                                // onlyVisibleMarkers can evict or refresh cached markers as a side
                                // effect here as well.
                                if (onlyVisibleMarkers(latestPosition)) {
                                    val islMarker = createOwnMarker(latestPosition)
                                    if (isMarkerPresentAndAlive(islMarker)) {
                                        val lat: Double = islMarker.x.toDouble()
                                        val lon: Double = islMarker.y.toDouble()
                                        val deepMapLevel: Double = mLocationsWithLevel.find { it.levelId == islMarker.levelId }?.levelNum?.toDouble() ?: DEFAULT_DEEPMAP_FLOOR_FOCUS
                                        return DeepMapHomeData(lon, lat, deepMapLevel)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during the lookup is reported and treated as having no home position.
            CrashSilentHandler(e)
            return DeepMapUtils.NO_HOME_DATA
        }
        // If nothing worked - fallback
        return DeepMapUtils.NO_HOME_DATA
    }

}
