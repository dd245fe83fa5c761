/*
 * Runs the indoor training screen: it links a level droplist, its buttons and a map view to the
 * feature's data cases, and turns training states into scan start/stop calls and view updates.
 * Each state the TrainingStateMachine produces goes into updateAllWithTrainState, which starts or
 * stops the scan from the state's run flag, updates buttons and hints on the main thread, then
 * passes the point markers to drawMarkers for redrawing. A level choice goes through
 * feature.openMapByLevelId, which resets the machine and loads the level's map file. In the deep
 * map view it also loads the deep map file and its home coordinates. When a scan finishes, the
 * beacon count in scannedBeaconsCount decides between a send dialog and a no-points message.
 */
package com.norvivex.flex.features.indoor.presentation.view_training

import android.annotation.SuppressLint
import com.norvivex.connectiongateway.retrofit.beans.InLevels
import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.common_entities.DeepMapDetails
import com.norvivex.flex.features.indoor.common_entities.DeepMapUtils
import com.norvivex.flex.features.indoor.common_entities.IndoorDialog
import com.norvivex.flex.features.indoor.common_entities.IndoorException
import com.norvivex.flex.features.indoor.common_entities.IndoorMessage
import com.norvivex.flex.features.indoor.common_entities.IndoorPositionContentCover
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorDeepMapFragment
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorTrainFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel.OnLocationClickListener
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainUiState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainingStateMachine
import com.norvivex.flex.features.indoor.use_cases.Checkpoint
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * When deepMapDemoMode is true, bindDeepMapView loads only the demo map file and skips per-level
 * deep maps.
 */
internal class TrainDeepPresenter(private val feature: IndoorFeature, private val deepMapDemoMode: Boolean) :
    Presenter() {

    /**
     * Each emitted batch clears the map and then draws every marker in it, so a batch replaces
     * whatever was drawn before.
     */
    private val drawMarkers = PublishSubject.create<Collection<DrawMarker>>()
    /**
     * A BehaviorSubject, so binding a view again replays the last state through
     * updateTrainingState and the view update.
     */
    private val updateAllWithTrainState = BehaviorSubject.create<TrainUiState>()
    /**
     * Starts at 0 so a newly bound view gets a counter value at once; the scan's beacon callback
     * and resetAll both write to it.
     */
    private val scannedBeaconsCount = BehaviorSubject.createDefault(0)
    /**
     * A PublishSubject, so details emitted before bindDeepMapView subscribes to it are not
     * replayed.
     */
    private val deepMapDetailsSubject = PublishSubject.create<DeepMapDetails>()
    private val progressAnimation = PublishSubject.create<Boolean>()

    /**
     * The machine's callback pushes every new state into updateAllWithTrainState.
     */
    val trainingMachine = TrainingStateMachine {
        updateAllWithTrainState.onNext(it)
    }

    private var mTrainDroplist: TrainDroplist? = null
    /**
     * True from a successful startTraining until stopTraining or the stop branch of
     * updateTrainingState.
     */
    private var trainingStarted = AtomicBoolean(false)

    /**
     * 0 means no level chosen yet.
     */
    private val levelIdSelected = AtomicInteger(0)
    private val mLocationsWithLevel = mutableListOf<LocationWithLevel>()
    /**
     * Returns an empty LocationWithLevel when the list is empty, when no level is chosen, or when
     * no cached entry matches the chosen id.
     */
    val mSelectedLevelId: LocationWithLevel
    get() {
        if (mLocationsWithLevel.isEmpty() || levelIdSelected.get() == 0) return LocationWithLevel()
        val selectedLevelId = mLocationsWithLevel.find { it?.levelId == levelIdSelected.get() }
        return if (selectedLevelId != null) selectedLevelId else LocationWithLevel()
    }

    var dataG: TrainFragmentData = TrainFragmentData()

    /**
     * Wall-clock time in milliseconds at which stopCollectAndWait paused the scan; bindView
     * compares it with the current time.
     */
    private var mStopCollectTime = 0L

    @SuppressLint("CheckResult")
    fun bindView(view: IIndoorTrainFragment, indoorTrainDroplist: TrainDroplist) {
        // The droplist is kept so that unbindView can detach the listeners set here.
        mTrainDroplist = indoorTrainDroplist
        mTrainDroplist?.run {
            setLocationClickListener(object : OnLocationClickListener {
                override fun onLocationClick(item: LocationWithLevel): Boolean {
                    onLevelIdSelected(item.levelId)
                    return true
                }
            })

            homeBtn.setOnClickListener { onHomeButtonClick() }
            undoBtn.setOnClickListener { onUndoButtonClick() }
            labelBtn.setOnClickListener { onActionButtonClick() }

        }

        // Replaces the cached level list, which startTraining and bindDeepMapView later search by
        // level id.
        feature.mapDataCase.getLocationsWithLevels()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToViewLifecycle(view))
            .subscribe({
                mLocationsWithLevel.clear()
                mLocationsWithLevel.addAll(it)
                view.setLevelsList(it)
                val openMapByLevelStart = feature.openMapByLevelId.value
                // For example, with levels [id 3, id 7] and an open-map value of 0, level 7, the
                // last entry, is selected.
                if (openMapByLevelStart == 0 && it.isNotEmpty())
                    onLevelIdSelected(it.elementAt(it.size - 1).levelId)
                else mTrainDroplist?.setCurrentLocation(levelIdSelected.get())
            }, { CrashSilentHandler(it) })

        // Each positive level id resets the machine to FIRST_WAITING before the map path loads;
        // switchMap drops a path load still in progress when a newer level arrives.
        feature.openMapByLevelId
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToViewLifecycle(view))
            .filter { it > 0 }
            .doOnNext {
                trainingMachine.reset()
                trainingMachine.selectStateByName(TrainingStateMachine.StateType.FIRST_WAITING)
                levelIdSelected.set(it)
                mTrainDroplist?.setCurrentLocation(levelIdSelected.get())
            }
            .switchMap(feature.mapDataCase::getLevelFilePath)
            .subscribe({
                toggleProgressAnimation(false)
                view.clearMap()
                view.setMapFile(it)
            }, { CrashSilentHandler(it) })

        // The counter is shown only when count > 0.
        scannedBeaconsCount
            .compose(bindToViewLifecycle(view))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { count ->
                view.setPointsCounter(count > 0, count)
            }

        // updateTrainingState runs on the emitting thread before observeOn, so the scan is started
        // or stopped before the buttons and markers are updated on the main thread.
        updateAllWithTrainState.compose(bindToViewLifecycle(view))
            .doOnNext { updateTrainingState(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { updateViewWithState(view, it) }
            .map { it.pointMarkers }
            .subscribe({ drawMarkers.onNext(it) }, { CrashSilentHandler(it) })

        progressAnimation.compose(bindToViewLifecycle(view))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.showProgressAnimation(it)
            }, { CrashSilentHandler(it) })

        // There is no observeOn here, so markers are drawn on the thread that emits them, which is
        // the main thread in the state pipeline above.
        drawMarkers
            .compose(bindToViewLifecycle(view))
            .doOnNext { view.clearMap() }
            .flatMapIterable { it }
            .subscribe({ view.setMarker(it) }, { CrashSilentHandler(it) })

        // A paused training is resumed only if the view comes back within a second
        if (trainingStarted.get()) {
            // For example, paused at 5000 ms and rebound at 5800 ms, 6000 >= 5800 so the scan
            // resumes; if rebound at 6200 ms, it is stopped and everything is reset.
            if (mStopCollectTime + 1000 >= System.currentTimeMillis()) {
                feature.trainDeepScanCase.resumeTraining()
                // Re-emits the current state so the new view gets its buttons, hints and markers
                // back.
                updateAllWithTrainState.onNext(trainingMachine.getState())
            } else {
                stopTraining()
                resetAll()
            }
        }
        if (!feature.isGpsEnabled) {
            view.gpsChanged(false)
        }
    }

    @SuppressLint("CheckResult")
    fun bindDeepMapView(view: IIndoorDeepMapFragment) {
        // A blank demo path counts as a failed map load; the early return skips the per-level deep
        // map wiring.
        if (deepMapDemoMode) {
            feature.deepMapDemoDataCase.getDeepMapDemoFilePath()
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.isBlank()) onMapLoadingFail()
                    else view.setDemoMap(it)
                }, { CrashSilentHandler(it) })
            return
        }

        // The download check runs for each emission, so levels chosen before the deep map download
        // finishes are dropped. The 100 ms delay runs on the main thread.
        feature.openMapByLevelId
            .compose(bindToViewLifecycle(view))
            .filter { feature.mapDataCase.deepMapDownloadFinished() }
            .filter { it > 0 }
            .delay(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .switchMap { level ->
                val levelLoc = mLocationsWithLevel.find { it?.levelId == level }
                // A level missing from the cache becomes Pair(-1, ""), and its blank path then
                // leads to onMapLoadingFail.
                if (levelLoc != null)
                    feature.mapDataCase.getDeepMapFilePath(levelLoc.locationId)
                        .map { Pair(levelLoc.locationId, it) }
                else Observable.just(Pair(-1, ""))
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val (locId, path) = it
                    if (path.isBlank())
                        onMapLoadingFail()
                    else {
                        val repoDeepMapData = feature.mapDataCase.getDeepMapHomeData(locId!!)
                        // When the repository has no home data, NO_HOME_DATA supplies the home
                        // coordinates.
                        if (repoDeepMapData != null) {
                            deepMapDetailsSubject.onNext(DeepMapDetails(path, repoDeepMapData))
                        } else {
                            deepMapDetailsSubject.onNext(
                                DeepMapDetails(
                                    path,
                                    DeepMapUtils.NO_HOME_DATA
                                )
                            )
                        }
                    }
                },
                { CrashSilentHandler(it) }
            )

        // distinctUntilChanged skips details that equal the previous ones, so the same file and
        // home point are not set twice.
        deepMapDetailsSubject
            .subscribeOn(Schedulers.io())
            .compose(bindToViewLifecycle(view))
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe { details ->
                view.setDeepMap(details.fileUri, details.homeData.homeLat, details.homeData.homeLon, details.homeData.homeZ)
            }
    }

    /**
     * Detaches the droplist listeners so its clicks no longer reach this presenter after the view
     * is gone.
     */
    override fun unbindView(view: Any) {
        super.unbindView(view)
        mTrainDroplist?.setLocationClickListener(null)
        mTrainDroplist?.run {
            homeBtn.setOnClickListener(null)
            undoBtn.setOnClickListener(null)
            labelBtn.setOnClickListener(null)
        }
    }

    /**
     * Copies visibility and label resources from the state onto the undo button, action button and
     * hint text.
     */
    private fun updateViewWithState(view: IIndoorTrainFragment, uiState: TrainUiState) {
        view.toggleUndoBtn(uiState.undoBtnVisible)
        view.toggleActionBtn(uiState.actionBtnState.visible, uiState.actionBtnState.labelRes)
        view.toggleHintText(uiState.textHintState.visible, uiState.textHintState.labelRes)
        view.onUpdateState()
    }

    /**
     * The start branch only reads the flag, while the stop branch clears it with compareAndSet, so
     * only one caller runs stopTraining for a given run.
     */
    private fun updateTrainingState(trainUiState: TrainUiState) {
        when {
            // Both branches act only on a change of the run flag, so repeated states with the
            // same flag neither restart nor stop the scan twice.
            trainUiState.shouldTrainingRun() && !trainingStarted.get() -> {
                startTraining(trainUiState.pointMarkers)
            }
            !trainUiState.shouldTrainingRun() && trainingStarted.compareAndSet(true, false) -> {
                stopTraining()
            }
        }
    }

    /**
     * Changes the current state object and emits it again, so the run flag is re-checked and the
     * markers are redrawn.
     */
    fun onMapTap(x: Float, y: Float) {
        trainingMachine.getState().setPoint(x, y)
        updateAllWithTrainState.onNext(trainingMachine.getState())
    }

    /**
     * Sends a map point to the scan case as a checkpoint.
     */
    fun onMapPoint(x: Float, y: Float) {
        feature.trainDeepScanCase.addCheckpoint(Checkpoint(x, y))
    }

    fun onUserFragmentRequested() {
        onTrainingInterrupted()
        feature.changeViewCase.showUserFragment()
    }

    /**
     * Pauses rather than stops the scan and records the time, so bindView can decide whether to
     * resume it.
     */
    fun stopCollectAndWait() {
        if (trainingStarted.get()) {
            feature.trainDeepScanCase.pauseTraining()
            mStopCollectTime = System.currentTimeMillis()
        }
    }

    /**
     * The interrupted message appears only if a scan was running, but the machine and counter are
     * reset either way.
     */
    private fun onTrainingInterrupted() {
        if (trainingStarted.get()) {
            stopTraining()
            feature.notifyUserCase.showMessage(R.string.indoor_train_interrupted)
        }
        resetAll()
    }

    private fun stopTraining() {
        feature.trainDeepScanCase.stopTrainingScan()
        trainingStarted.set(false)
    }

    /**
     * Does nothing if the chosen level is not cached or has no level data; the flag then stays
     * false, so a later state with the run flag tries again.
     */
    private fun startTraining(userPoints: List<DrawMarker>) {
        val currFloor = mLocationsWithLevel.find { it?.levelId == levelIdSelected.get() }
        if (currFloor != null) {
            currFloor.level?.let {
                feature.trainDeepScanCase.startTrainingScan(buildTrainingProject(it, userPoints))
                trainingStarted.set(true)
            }
        }
    }

    /**
     * The count is read before resetAll sets the counter back to 0; the other order would always
     * report no beacons.
     */
    private fun onTrainingFinished() {
        val foudBeaconsCount = getFoudBeaconsCount()
        if (foudBeaconsCount > 0) {
            showCollectedBeaconsDialog()
        } else {
            notifyUserNoBeaconsFound()
        }
        resetAll()
    }

    /**
     * Retry starts a new scan with the markers of the machine's current state.
     */
    private fun onTrainingError(error: IndoorException) {
        val message = IndoorMessage(error.titleRes, R.string.label_retry) {
            startTraining(trainingMachine.getState().pointMarkers)
        }
        feature.notifyUserCase.showMessage(message)
    }

    /**
     * Sending calls trySendingPoints; cancelling shows a message whose action sends later.
     */
    private fun showCollectedBeaconsDialog() {
        val message = IndoorDialog.FormattedString(R.string.valid_points, getFoudBeaconsCount())
        val dialog = IndoorDialog(R.string.send_data_to_server, message, R.string.send,
            btnAction = { trySendingPoints() },
            doOnCancel = { notifyDelayedPointsSending() }
        )
        feature.notifyUserCase.showDialog(dialog)
    }

    private fun notifyUserNoBeaconsFound() {
        feature.notifyUserCase.showMessage(R.string.no_valid_points_collected)
    }

    private fun notifyDelayedPointsSending() {
        val message = IndoorMessage(R.string.send_data_to_server, R.string.send) {
            trySendingPoints()
        }
        feature.notifyUserCase.showMessage(message)
    }

    /**
     * Returns the machine to FIRST_WAITING and sets the counter to 0; training completion,
     * interruption and an expired pause all end here.
     */
    private fun resetAll() {
        trainingMachine.reset()
        trainingMachine.selectStateByName(TrainingStateMachine.StateType.FIRST_WAITING)
        updateBeaconsCounter(0)
    }

    private fun updateBeaconsCounter(beacons: Int) {
        scannedBeaconsCount.onNext(beacons)
    }

    private fun getFoudBeaconsCount(): Int = if (scannedBeaconsCount.hasValue())
        scannedBeaconsCount.value
    else 0

    /**
     * doOnEvent fires on both success and failure; the disposable goes to setDisposer. A failure
     * opens a dialog that can call this method again.
     */
    private fun trySendingPoints() {
        toggleProgressAnimation(true)
        val disposable = feature.trainDeepScanCase.commitScannedData()
            .doOnEvent { toggleProgressAnimation(false) }
            .subscribe({ onDataSentSuccessfully() }, { showSendRetryDialog() })
        setDisposer(disposable)
    }

    private fun showSendRetryDialog() {
        val dialog = IndoorDialog(R.string.sending_data_failed,
            IndoorDialog.FormattedString(R.string.try_to_resend),
            R.string.ind_resend,
            btnAction = { trySendingPoints() }
        )
        feature.notifyUserCase.showDialog(dialog)
    }

    private fun onDataSentSuccessfully() {
        feature.notifyUserCase.showMessage(R.string.data_sent)
    }

    /**
     * A null location id or level id is sent as 0. The callbacks route beacon counts, completion
     * and errors from the scan back into this presenter.
     */
    private fun buildTrainingProject(
        chosenLevel: InLevels.Level,
        userPoints: List<DrawMarker>
    ): TrainingDeepScanCase.Project = TrainingDeepScanCase.Project(
        locationId = chosenLevel.locationId ?: 0,
        levelNumber = chosenLevel.id ?: 0,
        points = userPoints,
        beaconCountFoundCallback = { updateBeaconsCounter(it) },
        doAfterFinish = { onTrainingFinished() },
        doOnError = { onTrainingError(it) }
    )

    private fun toggleProgressAnimation(show: Boolean) {}

    /**
     * Choosing the level that is already selected changes nothing. Otherwise the machine is reset
     * here and again by the openMapByLevelId pipeline when the new id arrives.
     */
    fun onLevelIdSelected(levelId: Int) {
        toggleProgressAnimation(true)
        if (levelId != levelIdSelected.get()) {
            trainingMachine.reset()
            trainingMachine.selectStateByName(TrainingStateMachine.StateType.FIRST_WAITING)
            levelIdSelected.set(levelId)
            feature.openMapByLevelId.onNext(levelId)
        }
    }

    fun onActionButtonClick() {
        trainingMachine.goNextState()
    }

    fun onUndoButtonClick() {
        trainingMachine.goPrevState()
    }

    /**
     * Takes the level of the last known own position, using the default cover when there is none;
     * a null level shows the no-location message instead.
     */
    fun onHomeButtonClick() {
        val lastKnownLevel =
            feature.userLocatingCase
                .lastKnownOwnPosition
                .getOrDefault(IndoorPositionContentCover.default)
                .indoorPosition
                .levelId

        if (lastKnownLevel != null)
            onLevelIdSelected(lastKnownLevel) else onSelfLocatingFailed()
    }

    private fun onSelfLocatingFailed() {
        feature.notifyUserCase.showMessage(R.string.no_location_found)
    }

    /**
     * Shown when a map path is blank, both in demo mode and for per-level deep maps.
     */
    fun onMapLoadingFail() {
        val message = IndoorMessage(R.string.map_not_found)
        feature.notifyUserCase.showMessage(message)
    }
}
