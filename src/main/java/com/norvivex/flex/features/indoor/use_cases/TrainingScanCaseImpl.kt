/*
 * Runs a training scan session for one floor project. setTrainingProject loads trained points from
 * the network into the store and recolours the project's markers. startTrainingScan counts beacon
 * readings into an in-memory list while the scanning flag is set. Finishing tags that list with
 * the selected point and stores it. commitScannedData sends stored unsent data, and for each sent
 * batch marks it sent, records the trained points and recolours. The project, the collected list
 * and the scan subscription are shared state, so a project should be set before scanning, and
 * stop() drops both the project and the list.
 */
package com.norvivex.flex.features.indoor.use_cases

import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.CollectedTrainingPoint
import com.norvivex.flex.features.indoor.common_entities.InResult
import com.norvivex.flex.features.indoor.common_entities.IndoorScanResultsEmptyError
import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.view_training.TrainingScanCase
import com.norvivex.flex.features.indoor.presentation.view_training.TrainingScanCase.Project
import com.norvivex.flex.features.indoor.repository.interfaces.TrainDAO
import com.norvivex.flex.features.indoor.signal_sniffer.ISignalSniffer
import com.norvivex.flex.features.indoor.use_cases.interfaces.NetworkRepo
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.LifeCycle

import io.reactivex.Completable
import io.reactivex.disposables.Disposable

import kotlin.math.roundToInt

class TrainingScanCaseImpl(
    private val signalSniffer: ISignalSniffer,
    private val networkRepo: NetworkRepo,
    private val store: TrainDAO
) : LifeCycle(), TrainingScanCase {

    /**
     * This gate is checked on each beacon emission, so pause and resume work without rebuilding
     * the subscription; readings that arrive while paused are dropped, not buffered.
     */
    private var isScanning = false
    private var training: Project? = null
    private val collectedPointsList = mutableListOf<CollectedTrainingPoint>()
    private var scannerDisposable: Disposable? = null

    override fun setTrainingProject(training: Project) {
        this.training = training
        this.training?.let { getTrainedPoints(it.levelNumber) }
    }

    private fun getTrainedPoints(levelNumber: Int) {
        // Recolours from stored points first, so the markers show cached data before the network
        // answers.
        updateTrainingPoints()
        networkRepo.getTrainedPoints(levelNumber)
            .compose(bindToLifecycle())
            .subscribe({ trainedPoints ->
                val points = trainedPoints?.points ?: return@subscribe
                // Pixel coordinates are rounded to whole pixels, so (12.6, 3.4) becomes (13.0,
                // 3.0); a missing coordinate becomes 0.
                val pointsLevel = points.map { trainedPoint ->
                    SimplePoint(
                        trainedPoint.pixelCoordinates?.x?.roundToInt()?.toFloat() ?: 0f,
                        trainedPoint.pixelCoordinates?.y?.roundToInt()?.toFloat() ?: 0f
                    )
                }
                store.setTrainedPoints(levelNumber, pointsLevel)
                updateTrainingPoints(pointsLevel)
            }, { error ->
                CrashSilentHandler(error)
            })
            .also { setDisposer(it) }
    }

    private fun updateTrainingPoints(loadedTrainedPoints: List<SimplePoint>? = null) {
        training?.let {
            val levelNumber = it.levelNumber
            val trainedPoints = loadedTrainedPoints ?: store.getTrainedPoints(levelNumber)
            val notSentPoints = store.getNotSentPoints(levelNumber)
            // Only a fresh network list prunes markers; without a list the stored points are used
            // and nothing is cleared.
            if (loadedTrainedPoints != null) {
                training?.clearTrainedPointsExcept(loadedTrainedPoints)
            }
            training?.updatePointsType(
                trained = trainedPoints,
                withNewData = notSentPoints,
                addTrainedOffGrid = true,
                addNotSentOffGrid = true
            )
        }
    }

    override fun startTrainingScan() {
        isScanning = true
        // Disposing a still-active earlier subscription keeps two scans from counting into the
        // same list.
        if (scannerDisposable != null && scannerDisposable?.isDisposed == false) {
            scannerDisposable?.dispose()
        }
        // Clearing the sniffer's buffer keeps readings from before this scan out of the count.
        signalSniffer.clearBufferedResults()
        val scannedResults = signalSniffer.beaconsObservable
            .compose(bindToLifecycle())
            .filter { isScanning }
            .filter { checkResultsSuccessful(it) }
            .map { countBeaconsScanned(it) }
            .startWith(0)
        scannerDisposable = scannedResults.subscribe({ count ->
            training?.beaconCountFoundCallback?.invoke(count)
        }, { throwable ->
            CrashSilentHandler(throwable)
        })
    }

    private fun checkResultsSuccessful(scanResults: InResult<BeaconsMeasured>): Boolean {
        // An empty-results error is treated as a skipped reading. Any other failure ends the scan
        // and goes to the project's error callback. Both cases return false, so the reading is not
        // counted.
        return if (scanResults.isFailure) {
            if (scanResults.getErrorOrNull() !is IndoorScanResultsEmptyError) {
                interruptScanning()
                scanResults.getErrorOrNull()?.let { training?.doOnError?.invoke(it) }
            }
            false
        } else {
            true
        }
    }

    /**
     * Returns the running size of the list, not the number of beacons in this reading; three
     * usable readings yield 1, 2, 3. A reading whose beacons are all blank adds nothing but still
     * reports the current size.
     */
    private fun countBeaconsScanned(scanResults: InResult<BeaconsMeasured>): Int {
        // Values with no signal, code and type are skipped
        scanResults.getOrDefault(BeaconsMeasured.default)
            .beacons.values
            .filter { it.signalLevel != 0.0 || it.beaconCode != "" || it.beaconType != "" }
            .toList().takeIf { it.isNotEmpty() }?.let {
                val point = CollectedTrainingPoint(
                    beaconMeasureValueList = it,
                    time = System.currentTimeMillis(),
                    levelNumber = training?.levelNumber ?: 0
                )
                collectedPointsList.add(point)
            }
        return collectedPointsList.size
    }

    override fun pauseTraining() {
        isScanning = false
    }

    override fun resumeTraining() {
        isScanning = true
    }

    override fun finishTrainingScan() {
        isScanning = false
        interruptScanning()
        saveTrainedData()
    }

    private fun saveTrainedData() {
        // Every collected reading gets the coordinates of the point selected at finish time. With
        // no selection nothing is stored, but the list is still cleared.
        if (collectedPointsList.isNotEmpty()) {
            training?.selectedPoint
                ?.let { point ->
                    collectedPointsList.forEach { it.point = SimplePoint(point.x, point.y) }
                    store.putCollectedData(collectedPointsList)
                }
            clearCollectedData()
        }
    }

    override fun cancelTrainingScan() {
        isScanning = false
        interruptScanning()
        clearCollectedData()
    }

    private fun interruptScanning() {
        scannerDisposable?.dispose()
    }

    override fun commitScannedData(
        onProgressChanged: (nowSending: Int, total: Int) -> Unit
    ): Completable {
        // A null level is passed on when no project is set.
        val dataToSend = store.getNotSentData(training?.levelNumber)
        return networkRepo
            .sendTrainingData(
                data = dataToSend,
                onProgressChanged = onProgressChanged,
                sentPointsCallback = ::registerSentData
            )
    }

    private fun registerSentData(sentData: List<CollectedTrainingPoint>) {
        store.setDataSent(sentData)
        // The HashSet merges readings taken at the same point into one trained point; readings
        // with no point are skipped.
        val points = sentData.mapNotNullTo(HashSet()) { it.point }
        training?.let {
            store.addTrainedPoints(it.levelNumber, points)
        }
        // Called with no list, so it reloads from the store and shows the new trained points
        // without clearing others.
        updateTrainingPoints()
    }

    override val points: Collection<DrawMarker>
        get() = training?.points ?: emptyList()

    override val selectedPoint: DrawMarker?
        get() = training?.selectedPoint

    override val isCalibrated: Boolean
        get() = training?.isGridCalibrated ?: false

    override val gridStep: Float
        get() = training?.gridStep ?: 0f

    override val pointsInRow: Int
        get() = training?.pointsInRow ?: 0

    override fun getNotSentDataForExport(useGlobalCoordinate: Boolean): List<String> {
        return store.getNotSentDataForExport(useGlobalCoordinate)
    }

    override fun clearSentData() {
        store.clearSentData()
    }

    override fun discardNotSentForSelected(selected: DrawMarker) {
        training?.let {
            store.discardNotSentForPoint(
                it.levelNumber,
                SimplePoint(selected.x, selected.y)
            )
        }
    }

    override fun selectPoint(x: Float, y: Float) {
        val selectedPoint = training?.selectedPoint
        // The old selection's type is recomputed from the store, so it is drawn with its own
        // colour once deselected.
        val previousType = selectedPoint?.let { checkPointType(it.x, it.y) }
        training?.selectClosestPoint(x, y, previousType, DrawMarker.Type.TRAINING_SELECTED)
    }

    override fun clearSelection() {
        training?.selectedPoint?.let { selectedPoint ->
            val previousType = checkPointType(selectedPoint.x, selectedPoint.y)
            training?.clearSelection(previousType)
        }
    }

    /**
     * New unsent data takes precedence over trained status. A point with neither is NOT_TRAINED,
     * as is any point when no project is set.
     */
    private fun checkPointType(x: Float, y: Float): DrawMarker.Type {
        var output = DrawMarker.Type.NOT_TRAINED
        training?.let {
            if (store.haveNewDataInPoint(it.levelNumber, SimplePoint(x, y))) {
                output = DrawMarker.Type.TRAINING_NEW_DATA
            } else if (store.isPointTrained(it.levelNumber, SimplePoint(x, y))) {
                output = DrawMarker.Type.TRAINING_NO_NEW_DATA
            }
        }
        return output
    }


    private fun clearCollectedData() {
        collectedPointsList.clear()
    }


    override fun stop() {
        super.stop()
        // With the project gone, the getters return their empty defaults and later readings are
        // recorded at level 0.
        training = null
        clearCollectedData()
    }

}
