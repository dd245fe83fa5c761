package com.norvivex.flex.features.indoor.presentation.view_training

import android.annotation.SuppressLint
import android.text.InputType
import com.norvivex.connectiongateway.retrofit.beans.InLevels
import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.common_entities.IndoorDialog
import com.norvivex.flex.features.indoor.common_entities.IndoorException
import com.norvivex.flex.features.indoor.common_entities.IndoorInputDialog
import com.norvivex.flex.features.indoor.common_entities.IndoorMessage
import com.norvivex.flex.features.indoor.common_entities.IndoorPositionContentCover
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.TrainGridImpl
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorFragment
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorTrainFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel.OnLocationClickListener
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainUiState
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainingStateMachine
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainingStateMachine.StateType.COLLECTED_ENOUGH_DATA
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainingStateMachine.StateType.NO_MAP
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainingStateMachine.StateType.NO_SELECTION_NO_DATA
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainingStateMachine.StateType.POINT_SELECTED
import com.norvivex.flex.features.indoor.repository.interfaces.TrainDAO
import com.norvivex.flex.features.indoor.use_cases.TrainingScanCaseImpl
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Presenter of the indoor training view. It ties the training state machine to scanning, level
 * selection, uploading and export. The view is updated on the main thread through subjects bound
 * to the view lifecycle.
 */
class TrainPresenter(
    private val feature: IndoorFeature,
    private val useGlobalCoordinates: Boolean,
    private val trainScanCase: TrainingScanCase,
    trainDAO: TrainDAO
) : Presenter() {
    // ----------
    // Fields
    // ----------
    /**
     * Train DroppedList in UI
     */
    private var mTrainDroplist: TrainDroplist? = null
    /**
     * Data sending Disposable
     */
    private var mSendingDisposable: Disposable? = null
    /**
     * A subject to send markers to the map UI element
     */
    private val drawMarkers: PublishSubject<Collection<DrawMarker>> = PublishSubject.create()
    /**
     * Subject for updating all view elements.
     */
    private val updateAllWithTrainState: BehaviorSubject<TrainUiState> = BehaviorSubject.create()
    /**
     * A subject to send an input dialog descriptor to the View
     */
    private val inputDialogSubject: PublishSubject<IndoorInputDialog> = PublishSubject.create()
    /**
     * A number of scanned Beacons for points, displayed to the user
     */
    private val scannedBeaconsCount: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    /**
     * Provides current sending progress.
     * Maps to `current -> total` points to be sent.
     */
    private val sendDataProgress: BehaviorSubject<Pair<Int, Int>> = BehaviorSubject.create()
    /**
     * Path to the external storage used for exports
     */
    private var mExternalStoragePath: String? = null
    /**
     * Shows or hides the progress animation
     */
    private val progressAnimation: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * A subject to send a message with two components: an int ID and a string value to the View
     */
    private val compoundMessageSubject: PublishSubject<Pair<Int, String>> = PublishSubject.create()
    /**
     * Training state machine. Each new state is pushed to updateAllWithTrainState
     */
    private val trainingMachine: TrainingStateMachine = TrainingStateMachine(
        { updateAllWithTrainState.onNext(it) },
        { onFinishCollectingData() },
        trainDAO::haveNewData
    )
    /**
     * Indicates whether training have been started
     */
    private var trainingStarted = AtomicBoolean(false)
    /**
     * Indicates whether data sending is in progress
     */
    private var sendingData = AtomicBoolean(false)
    /**
     * Currently selected level's ID
     */
    private val levelIdSelected = AtomicInteger(0)
    /**
     * Locations with their levels
     */
    private val mLocationsWithLevel: MutableList<LocationWithLevel> = mutableListOf()


    // ==========================
    //           Actions
    // ==========================
    /**
     * Map point tap handler
     */
    fun onMapTap(x: Float, y: Float) {
        // ignore taps from states other than supported
        if (trainingMachine.getState().canSelectPoint()) {
            trainScanCase.selectPoint(x, y)
            // switch machine to select state
            trainingMachine.selectStateByName(POINT_SELECTED)
            // Emitted again even if the state is unchanged, so markers are redrawn. Each state
            // emission maps to trainScanCase.points, which now include the new selection.
            updateAllWithTrainState.onNext(trainingMachine.getState())
        }
    }

    /**
     * Binds the view and its controls to the presenter
     */
    @SuppressLint("CheckResult")
    fun bindView(view: IIndoorTrainFragment, indoorTrainDroplist: TrainDroplist) {
        mTrainDroplist = indoorTrainDroplist
        mTrainDroplist?.setLocationClickListener(object : OnLocationClickListener {
            override fun onLocationClick(item: LocationWithLevel): Boolean {
                updateSelectedLevel(item.levelId)
                return true
            }
        })
        mTrainDroplist?.homeBtn?.setOnClickListener { onHomeButtonClick() }
        mTrainDroplist?.undoBtn?.setOnClickListener { onUndoButtonClick() }
        mTrainDroplist?.labelBtn?.setOnClickListener { onActionButtonClick() }

        // received locations and their levels
        feature.mapDataCase
                .getLocationsWithLevels()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .doOnEach {
                    // doOnEach also fires for error and completion, where value is null; the "?:
                    // true" keeps those from being treated as an empty level list, so only an
                    // actually empty list resets training.
                    onLevelsReady(it.value?.isNotEmpty() ?: true)
                }
                .subscribe({ locationsWithLevels ->
                    mLocationsWithLevel.clear()
                    mLocationsWithLevel.addAll(locationsWithLevels)
                    // update droplist with locations published
                    view.setLevelsList(locationsWithLevels)
                    // if valid levels received and the selected level is not among them - select the last level
                    if (locationsWithLevels.isNotEmpty()) {
                        // When a level is already chosen but is not in the new list, the last
                        // level is opened instead. The return skips the re-emit below, since
                        // updateSelectedLevel already emits the new id.
                        mLocationsWithLevel.firstOrNull { it.levelId == levelIdSelected.get() } ?: run {
                            if (levelIdSelected.get() != 0) {
                                updateSelectedLevel(locationsWithLevels.elementAt(locationsWithLevels.size - 1).levelId)
                                return@subscribe
                            }
                        }
                    }

                    // update droplist
                    mTrainDroplist?.setCurrentLocation(levelIdSelected.get())
                    // Re-emits the current level now that mLocationsWithLevel is filled, because
                    // onLevelIdSelected ignores levels that arrive before the list is loaded.
                    feature.openMapByLevelId.onNext(feature.openMapByLevelId.value)

                }, {
                    CrashSilentHandler(it)
                })

        // levels loaded
        feature.openMapByLevelId
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .filter { it > 0 }
                .doOnNext {
                    // The droplist shows levelIdSelected rather than the emitted id, because
                    // onLevelIdSelected may not store the id.
                    onLevelIdSelected(it)
                    mTrainDroplist?.setCurrentLocation(levelIdSelected.get())
                }
                .switchMap(feature.mapDataCase::getLevelFilePath)
                .subscribe({ path: String ->
                    // clear the map
                    view.clearMap()
                    (view as IIndoorFragment).setMapFile(path)
                    // pretend that state have been changed to redraw All UI
                    updateAllWithTrainState.onNext(trainingMachine.getState())
                }, {
                    CrashSilentHandler(it)
                })

        // update points counter
        scannedBeaconsCount
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { scansCount: Int ->
                    checkEnoughPointsCollected(scansCount)
                }
                // the counter is shown only for non-negative values
                .subscribe { scansCount: Int ->
                    view.setPointsCounter(scansCount > HIDE_BEACON_COUNTER, scansCount)
                }
        // The sent counter is shown only while sendingData is set. A (0, 0) pair is pushed when
        // sending ends.
        sendDataProgress
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ progress: Pair<Int, Int> ->
                    view.setSentCounter(sendingData.get(), progress.first, progress.second)
                })
        // updateTrainingState runs before observeOn, on the emitting thread, so sending and
        // scanning react before the view is redrawn.
        updateAllWithTrainState
                .compose(bindToViewLifecycle(view))
                .doOnNext { uiState: TrainUiState -> updateTrainingState(uiState) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { uiState: TrainUiState ->
                    updateViewWithState(view, uiState)
                }
                .doOnNext {
                    // The spinner stays visible while sending or while no map is loaded.
                    toggleProgressAnimation(it.isSendingData() || !it.isMapLoaded())
                }
                // map each state to the current training points
                .map { trainScanCase.points }
                .subscribe({ drawMarkers.onNext(it) }, { CrashSilentHandler(it) })
        progressAnimation
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.showProgressAnimation(it) }, { CrashSilentHandler(it) })
        drawMarkers
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.setMarkers(it) }, { CrashSilentHandler(it) })
        inputDialogSubject
                .compose(bindToViewLifecycle(view))
                .subscribe({ view.showInputDialog(it) }, { CrashSilentHandler(it) })
        compoundMessageSubject
                .compose(bindToViewLifecycle(view))
                .subscribe({ view.showCompoundMessage(it) }, { CrashSilentHandler(it) })

        // keep the path string for exports
        mExternalStoragePath = view.getExternalStoragePath()
        // restore gathering points UI if it was started
        if (trainingStarted.get()) trainScanCase.resumeTraining()
        // push the current state to the view
        updateAllWithTrainState.onNext(trainingMachine.getState())
        // switch to the user view when training gets disabled
        feature.trainingEnabledCase.trainingEnabled()
                .compose(bindToViewLifecycle(view))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe { enabled ->
                    if (!enabled) onShareLocationDisabled()
                }

        // GPS being off is reported only once, when the view is bound.
        if (!feature.isGpsEnabled) {
            view.gpsChanged(false)
        }
    }

    /**
     * Emitting 0 afterwards opens no map, since the level stream filters out ids <= 0.
     */
    private fun onLevelsReady(valid: Boolean) {
        // disable training for invalid levels received (or levels are empty)
        if (!valid) {
            // notify the user if points are being collected right now, otherwise just stop
            if (trainingStarted.get()) {
                onTrainingInterrupted()
            } else {
                stopTraining()
            }
            // now clear training data
            resetAll()
            // set invalid (empty) levels
            feature.openMapByLevelId.onNext(0)
            // switch to the user fragment
            onUserFragmentRequested()
        }
    }

    override fun unbindView(view: Any) {
        super.unbindView(view)
        // Removes the droplist's reference to this presenter's listener once the view is gone.
        mTrainDroplist?.setLocationClickListener(null)
        mTrainDroplist?.run {
            homeBtn.setOnClickListener(null)
            undoBtn.setOnClickListener(null)
            labelBtn.setOnClickListener(null)
        }
    }

    /**
     * Only TrainingScanCaseImpl is stopped; other implementations are left as they are.
     */
    override fun stop() {
        (trainScanCase as? TrainingScanCaseImpl)?.stop()

        super.stop()
    }

    /**
     * Applies the state to the view controls
     */
    private fun updateViewWithState(view: IIndoorTrainFragment, uiState: TrainUiState) {
        view.toggleUndoBtn(uiState.undoBtnVisible)
        view.toggleActionBtn(
                uiState.actionBtnState.visible,
                uiState.actionBtnState.labelRes,
                uiState.isActionButtonEnabled()
        )
        view.toggleHintText(
                uiState.textHintState.visible,
                uiState.textHintState.labelRes
        )
        // notify UI that the state is finally updated
        view.onUpdateState()
    }

    /**
     * Updates states if amount of points became enough for a user to continue
     */
    private fun checkEnoughPointsCollected(scansNumber: Int) {
        // Only a state waiting for points advances, once at least DEFAULT_MINIMUM_SCANS have been
        // counted. The hidden value -1 never reaches this threshold.
        if (trainingMachine.getState().isWaitingForEnoughPoints()
                && scansNumber >= DEFAULT_MINIMUM_SCANS) {
            trainingMachine.selectStateByName(COLLECTED_ENOUGH_DATA)
        }
    }

    /**
     * Starts or stops sending and training on each training state change
     */
    private fun updateTrainingState(uiState: TrainUiState) {
        updateSelection(uiState)
        // immediately send data
        if (uiState.isSendingData() && sendingData.compareAndSet(false, true)) {
            trySendingPoints()
        } else if (!uiState.isSendingData() && sendingData.get()) {
            // Leaving the sending state while an upload runs hides the counter and disposes the
            // upload.
            hideSendProgressCounter()
            sendingData.set(false)
            mSendingDisposable?.dispose()
        }
        // update real training state
        if (uiState.shouldTrainingRun() && !trainingStarted.get()) {
            startTraining()
        } else if (!uiState.shouldTrainingRun() && trainingStarted.compareAndSet(true, false)) {
            stopTraining()
        }
    }

    /**
     * Clears the selection in the training case when no point is selected
     */
    private fun updateSelection(state: TrainUiState) {
        if (!state.pointSelected()) {
            trainScanCase.clearSelection()
        }
    }

    private fun onShareLocationDisabled() {
        // Cleared before resetAll so the machine lands in NO_MAP.
        levelIdSelected.set(0)
        if (trainingStarted.get()) {
            stopTraining()
            feature.notifyUserCase.showMessage(R.string.indoor_train_sharing_disabled)
        }
        resetAll()
        feature.changeViewCase.showUserFragment()
    }

    /**
     * Interrupts training and switches to the user fragment
     */
    fun onUserFragmentRequested() {
        // Cleared before resetAll, inside onTrainingInterrupted, so the machine lands in NO_MAP.
        levelIdSelected.set(0)
        onTrainingInterrupted()
        feature.changeViewCase.showUserFragment()
    }



    // ==========================
    //      User interactions
    // ==========================
    /**
     * Asks the user for a new grid step (or points in a row when not calibrated)
     */
    fun onChangeGridstepClick() {
        val hint: String
        val format: Int
        val title: Int
        val message: Int?
        if (trainScanCase.isCalibrated) {
            (NumberFormat.getNumberInstance() as DecimalFormat).apply {
                // "#0.####" keeps at most four decimals, e.g. 1.5 -> "1.5", 2.0 -> "2", 0.123456
                // -> "0.1235". The separator is forced to '.' because String.toFloat only parses
                // '.', whatever the locale.
                applyPattern("#0.####")
                decimalFormatSymbols = DecimalFormatSymbols.getInstance().apply {
                    decimalSeparator = '.'
                }
            }.run {
                hint = this.format(trainScanCase.gridStep)
                format = InputType.TYPE_CLASS_NUMBER or
                         InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
            // set title
            title = R.string.indoor_gridstep_dialog_title_calibrated
            message = null
        } else {
            hint = trainScanCase.pointsInRow.toString()
            format = InputType.TYPE_CLASS_NUMBER
            title = R.string.indoor_gridstep_dialog_title
            message = R.string.indoor_gridstep_dialog_message
        }
        val dialog = IndoorInputDialog(title, message, null, hint, format, android.R.string.ok, {
            remakeTrainCaseWithGridStep(it)
        })
        inputDialogSubject.onNext(dialog)
    }

    /**
     * Accepts a string that represents gridstep (or points in a row) for uniform grid which is then
     * created along with the data cleaning
     */
    private fun remakeTrainCaseWithGridStep(stringGridStep: String) {
        try {
            // A non-numeric string throws NumberFormatException. That case and the explicit throw
            // for values <= 0 both end in onInvalidGridstep. Points in a row are parsed as a float
            // too, e.g. "3" -> 3.0.
            val typedGridstep = stringGridStep.toFloat()
            if (typedGridstep > 0) {
                // next project will be built with this selected floor
                mLocationsWithLevel
                        .firstOrNull { it.levelId == levelIdSelected.get() }
                        ?.level
                        ?.let {
                            // The project is rebuilt only when the selected level is among the
                            // known locations. Otherwise only the reset below happens.
                            trainScanCase.setTrainingProject(buildTrainingProject(it, typedGridstep))
                        }
                // reset all collected training data
                resetAll()
                // notify UI to reload and redraw all
                updateAllWithTrainState.onNext(trainingMachine.getState())
            } else {
                throw IllegalArgumentException("Grid step must be > 0")
            }
        } catch (e: Exception) {
            onInvalidGridstep()
        }
    }

    /**
     * If input from UI dialog assumed to be a gridstep but it's actually not a positive number,
     * immediately notifies user about that
     */
    private fun onInvalidGridstep() {
        feature.notifyUserCase.showMessage(R.string.indoor_invalid_gridstep)
    }

    fun onExportData() {
        // train data to export will be taken from training scan case directly
        val pathExported = copyDataToExternalStorage(trainScanCase.getNotSentDataForExport(useGlobalCoordinates))
        // Null means either nothing to export or a write failure.
        if (pathExported != null) {
            compoundMessageSubject.onNext(Pair(R.string.ih_tr_export_ok_msg, pathExported))
        } else {
            feature.notifyUserCase.showMessage(R.string.ih_tr_export_error)
        }
    }

    /**
     * Writes each data entry to a numbered file in a new folder on the external storage and
     * returns the folder path
     */
    private fun copyDataToExternalStorage(data: List<String?>): String? {
        // No data gives null, which the caller reports as an export error.
        if (data.isEmpty()) {
            return null
        }
        // name the new folder by the current date and time
        val newPath = "$mExternalStoragePath/" + SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis())
        val fileBase = File(newPath)
        //Create a directory
        if (!fileBase.exists()) {
            fileBase.mkdirs()
        }
        var inStream: ByteArrayInputStream? = null
        var fs: FileOutputStream? = null
        return try {
            // Each entry becomes "<index>.txt" in the new folder, e.g. 0.txt, 1.txt.
            for ((i, suit) in data.withIndex()) {
                //Get the path to the file
                val fileName = fileBase.absolutePath + "/" + i + ".txt"
                //Input Stream
                inStream = ByteArrayInputStream(suit!!.toByteArray())
                //Output Stream
                fs = FileOutputStream(fileName)
                //Copy buffer
                val buffer = ByteArray(1024)
                var len = inStream.read(buffer)
                while (len > 0) {
                    fs.write(buffer, 0, len)
                    len = inStream.read(buffer)
                }
                fs.flush()
                fs.close()
            }
            fileBase.absolutePath
        } catch (e: Exception) {
            CrashSilentHandler(e)
            null
        } finally {
            try {
                inStream?.close()
                fs?.close()
            } catch (e: Exception) {
                CrashSilentHandler(e)
            }
        }
    }

    /**
     * Clears the cache of already sent data
     */
    fun onClearSentDataCache() {
        trainScanCase.clearSentData()
        feature.notifyUserCase.showMessage(R.string.indoor_sent_data_cleared)
    }

    /**
     * Asks the user to confirm discarding the not sent data of the selected point
     */
    fun onDiscardNotSentForSelected() {
        if (trainScanCase.selectedPoint != null) {
            IndoorDialog(
                R.string.indoor_discard_not_sent_title,
                IndoorDialog.FormattedString(R.string.indoor_discard_not_sent_message),
                R.string.indoor_discard_not_sent_button,
                { discardNotSentForSelected() },
                {}
            ).run { feature.notifyUserCase.showDialog(this) }
        } else {
            feature.notifyUserCase.showMessage(R.string.ih_tr_discard_not_sent_error)
        }
    }

    /**
     * Discards the not sent data of the selected point
     */
    private fun discardNotSentForSelected() {
        // Checked again because the selection can change while the confirmation dialog is open.
        val selectedPoint: DrawMarker? = trainScanCase.selectedPoint
        if (selectedPoint != null) {
            trainScanCase.discardNotSentForSelected(selectedPoint)
            feature.notifyUserCase.showMessage(R.string.ih_tr_discard_not_sent_ok)
        } else {
            feature.notifyUserCase.showMessage(R.string.ih_tr_discard_not_sent_error)
        }
    }

    /**
     * Pauses real time collection if it is in progress
     */
    fun stopCollectAndWait() {
        if (trainingStarted.get()) {
            trainScanCase.pauseTraining()
        }
    }

    fun onActionButtonClick() {
        trainingMachine.goNextState()
    }

    fun onUndoButtonClick() {
        trainingMachine.goPrevState()
    }

    fun onHomeButtonClick() {
        // Falls back to the default cover when no own position is known. A null levelId there
        // shows the location-not-found message.
        val levelId = (feature.userLocatingCase
                .lastKnownOwnPosition
                .getOrDefault(IndoorPositionContentCover.default) as IndoorPositionContentCover)
                .indoorPosition
                .levelId
        if (levelId != null) {
            // Does nothing when the own level is not among the loaded locations.
            updateSelectedLevel(levelId)
        } else {
            onSelfLocatingFailed()
        }
    }

    private fun onSelfLocatingFailed() {
        feature.notifyUserCase.showMessage(R.string.no_location_found)
    }

    fun onMapLoadingFail() {
        feature.notifyUserCase.showMessage(IndoorMessage(R.string.map_not_found))
    }


    // ==========================
    //            Training
    // ==========================
    /**
     * Stops backing training. Notifies user about that if necessary
     */
    private fun onTrainingInterrupted() {
        // The user is told only when a scan was actually running. The data is reset either way.
        if (trainingStarted.get()) {
            stopTraining()
            feature.notifyUserCase.showMessage(R.string.indoor_train_interrupted)
        }
        resetAll()
    }

    private fun stopTraining() {
        trainScanCase.cancelTrainingScan()
        trainingStarted.set(false)
        // -1 hides the beacon counter in the view.
        updateBeaconsCounter(HIDE_BEACON_COUNTER)
    }

    /**
     * Returns without scanning when the selected level is not in the known locations.
     */
    private fun startTraining() {
        // do not enable training if the current level is not valid
        mLocationsWithLevel
                .firstOrNull { it.levelId == levelIdSelected.get() }
                ?.level
                ?: return

        trainScanCase.startTrainingScan()
        trainingStarted.set(true)
    }

    /**
     * Missing level sizes become 0. step stays null when a level is first opened; the grid step
     * dialog passes the typed value. The callbacks feed the beacon counter, error messages and the
     * marker stream.
     */
    private fun buildTrainingProject(level: InLevels.Level, step: Float? = null): TrainingScanCase.Project {
        return TrainingScanCase.Project(
                level.id ?: 0,
                TrainGridImpl.create(
                        level.width ?: 0,
                        level.height ?: 0,
                        level.widthMeters ?: 0f,
                        level.heightMeters ?: 0f,
                        step,
                        { notifyStepChanged(it) }),
                { updateBeaconsCounter(it) },
                { onTrainingError(it) },
                { drawMarkers.onNext(it)
                }
        )
    }

    /**
     * Called by the state machine when data collecting is finished
     */
    private fun onFinishCollectingData() {
        // Called by the state machine. It ends the scan with finishTrainingScan instead of
        // cancelTrainingScan and hides the counter.
        trainScanCase.finishTrainingScan()
        trainingStarted.set(false)
        updateBeaconsCounter(HIDE_BEACON_COUNTER)
    }

    /**
     * Notifies user that the gridstep had been internally recalculated to its maximum or minimum
     */
    private fun notifyStepChanged(toMaximum: Boolean) {
        IndoorMessage(if (toMaximum) R.string.indoor_recalculated_gridstep_max else R.string.indoor_recalculated_gridstep_min).run {
            feature.notifyUserCase.showMessage(this)
        }
    }

    /**
     * Builds and displays a message which notifies user about the error occurred in real time
     * training
     */
    private fun onTrainingError(error: IndoorException) {
        // Retrying calls startTraining directly, which still checks the selected level.
        IndoorMessage(
                error.titleRes,
                R.string.label_retry
        ) { startTraining() }.run {
            feature.notifyUserCase.showMessage(this)
        }
    }

    /**
     * Removes data from UI and from backing algorithms
     */
    private fun resetAll() {
        // A selected level (> 0) restarts at NO_SELECTION_NO_DATA; 0 means no level, so the
        // machine goes to NO_MAP.
        trainingMachine.reset()
        if (levelIdSelected.get() > 0) {
            trainingMachine.selectStateByName(NO_SELECTION_NO_DATA)
        } else {
            trainingMachine.selectStateByName(NO_MAP)
        }
        updateBeaconsCounter(HIDE_BEACON_COUNTER)
    }

    private fun updateBeaconsCounter(beacons: Int) {
        scannedBeaconsCount.onNext(beacons)
    }

    // ==========================
    //      Data sending
    // ==========================
    private fun trySendingPoints() {
        mSendingDisposable =
                trainScanCase
                        .commitScannedData({ current, total: Int -> onSendProgressChanged(current, total) })
                        .doOnEvent {
                            // doOnEvent runs on both success and error before the subscriber.
                            // Stepping the machine back leaves the sending state, which clears
                            // sendingData in updateTrainingState.
                            trainingMachine.goPrevState()
                            hideSendProgressCounter()
                        }
                        .subscribe({ onDataSentSuccessfully() }) { showSendRetryDialog() }
    }

    private fun hideSendProgressCounter() {
        sendDataProgress.onNext(Pair(0, 0))
    }

    private fun onSendProgressChanged(current: Int, total: Int) {
        sendDataProgress.onNext(Pair(current, total))
    }

    private fun toggleProgressAnimation(show: Boolean) {
        progressAnimation.onNext(show)
    }

    /**
     * Offers the user to resend the data
     */
    private fun showSendRetryDialog() {
        feature.notifyUserCase.showDialog(
                IndoorDialog(
                        R.string.sending_data_failed,
                        IndoorDialog.FormattedString(R.string.try_to_resend),
                        R.string.ind_resend,
                        { trySendingPoints() }
                )
        )
    }

    private fun onDataSentSuccessfully() {
        // rebuild the grid with the current step, which also resets collected data
        remakeTrainCaseWithGridStep(
                if (trainScanCase.isCalibrated) trainScanCase.gridStep.toString() else trainScanCase.pointsInRow.toString()
        )
        feature.notifyUserCase.showMessage(R.string.data_sent)
    }

    /**
     * Only ids present in mLocationsWithLevel are emitted, so unknown ids are ignored.
     */
    private fun updateSelectedLevel(levelId: Int) {
        val currentLocationWithLevel = mLocationsWithLevel.firstOrNull {
            it.levelId == levelId
        }
        currentLocationWithLevel?.let {
            feature.openMapByLevelId.onNext(it.levelId)
        }
    }

    /**
     * Handles a newly selected level
     */
    private fun onLevelIdSelected(levelId: Int) {
        // run logic only if new
        if (levelId == levelIdSelected.get()) return
        // if valid levels exists by the moment
        if (mLocationsWithLevel.size > 0) {
            // if interrupt is needed
            if (trainingMachine.getState().shouldTrainingRun()) {
                onTrainingInterrupted()
            }
            // start new session
            resetAll()
            // set new value
            levelIdSelected.set(levelId)
            // leave the no-map state
            if (!trainingMachine.getState().isMapLoaded()) {
                trainingMachine.goNextState()
            }
            // new project, set new levels
            mLocationsWithLevel
                    .firstOrNull { it.levelId == levelId }
                    ?.level
                    ?.let {
                        trainScanCase.setTrainingProject(buildTrainingProject(it))
                    }
        }
    }

    companion object {
        /**
         * Scans a point needs before the state machine may move to COLLECTED_ENOUGH_DATA.
         */
        const val DEFAULT_MINIMUM_SCANS = 5
        /**
         * Sentinel counter value that hides the beacon counter.
         */
        const val HIDE_BEACON_COUNTER = -1
    }
}
