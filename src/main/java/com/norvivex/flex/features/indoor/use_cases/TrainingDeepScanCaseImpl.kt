/*
 * Records beacon scans for a training project and uploads them. startTrainingScan keeps the
 * project and subscribes to the sniffer's beacon stream. Each successful, non-empty scan becomes a
 * CollectedTrainingPoint, and the running total goes to the project's count callback; a failed
 * scan ends the subscription and reports the error. Pause and resume only flip a flag, so scans
 * keep arriving but are dropped. commitScannedData places the points along the line between two
 * checkpoints, keeps the valid ones, sends them, and then clears the list and the project, as
 * stop() also does.
 */
package com.norvivex.flex.features.indoor.use_cases

import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.CollectedTrainingPoint
import com.norvivex.flex.features.indoor.common_entities.InResult
import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.presentation.view_training.TrainingDeepScanCase
import com.norvivex.flex.features.indoor.presentation.view_training.TrainingDeepScanCase.Project
import com.norvivex.flex.features.indoor.signal_sniffer.ISignalSniffer
import com.norvivex.flex.features.indoor.use_cases.interfaces.NetworkRepo
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.LifeCycle

import io.reactivex.Completable
import io.reactivex.disposables.Disposable

internal class TrainingDeepScanCaseImpl (
        private val signalSniffer: ISignalSniffer,
        private val networkRepo: NetworkRepo
): LifeCycle(), TrainingDeepScanCase {

    private var isScanning: Boolean = false
    private var training: Project? = null
    private val collectedPointsList =  mutableListOf<CollectedTrainingPoint>()
    private var scannerDisposable: Disposable? = null

    override fun startTrainingScan(training: Project) {
        this.training = training
        isScanning = true

        // An earlier subscription is disposed so that a restart does not leave two streams adding
        // points.
        if (scannerDisposable != null && scannerDisposable?.isDisposed == false)
            scannerDisposable?.dispose()

        scannerDisposable = signalSniffer.beaconsObservable
                .compose(bindToLifecycle())
                .filter { isScanning }
                .filter { scanResults -> checkResultsSuccessful(scanResults) }
                .map { scanResults -> countBeaconsScanned(scanResults) }
                .subscribe(training.beaconCountFoundCallback::invoke
                        , { e -> CrashSilentHandler(e) })
    }

    /**
     * On failure the subscription is disposed and the exception goes to the project's doOnError,
     * if there is one; returning false drops the result.
     */
    private fun checkResultsSuccessful(scanResults: InResult<BeaconsMeasured>): Boolean {
        return if (scanResults.isFailure) {
            interruptScanning()
            scanResults.getErrorOrNull()?.let { exception ->
                training?.doOnError?.invoke(exception)
            }
            false
        }
        else true
    }

    /**
     * A beacon with zero signal, empty code and empty type counts as blank and is dropped. A point
     * is added only if a beacon remains, and the callback gets the total so far, not the count for
     * this scan.
     */
    private fun countBeaconsScanned(scanResults: InResult<BeaconsMeasured>): Int {
        scanResults.getOrDefault(BeaconsMeasured.default).beacons
                .values.filter { it.signalLevel!=0.0 || it.beaconCode!="" || it.beaconType!="" }
                .toList().let { listOfScannedBeacons ->
                    if (listOfScannedBeacons.isNotEmpty()) {
                        collectedPointsList.add(
                            CollectedTrainingPoint(listOfScannedBeacons,
                                    System.currentTimeMillis(), null, training?.levelNumber?:0))
                    }
                }
        return collectedPointsList.size
    }

    override fun pauseTraining() {
        isScanning = false
    }

    override fun resumeTraining() {
        isScanning = true
    }

    /**
     * Collected points are kept here; they are cleared only by a completed commit or by stop().
     */
    override fun stopTrainingScan() {
        isScanning = false
        interruptScanning()
        training?.doAfterFinish?.invoke()
    }

    private fun interruptScanning() {
        scannerDisposable?.dispose()
    }

    /**
     * The list is built when this is called; if the send fails, the data stays, and a later commit
     * sends it again.
     */
    override fun commitScannedData(): Completable {
        return networkRepo.sendTrainingData(getResultsPrepared())
                .doOnComplete { clearCollectedData() }
    }

    /**
     * A point whose coordinates were never set counts as x 0, so it fails the 1.1 check and is
     * dropped.
     */
    private fun getResultsPrepared(): List<CollectedTrainingPoint>
            = detectCoordinates().takeIf { collectedPointsList.isNotEmpty() }
                ?.filter{ onePoint -> isCollectedPointsValid(onePoint)}
                ?: emptyList()

    /**
     * Points are changed in place. totalTime is the number of points, not a duration.
     */
    private fun detectCoordinates(): Collection<CollectedTrainingPoint> {
        collectedPointsList.takeIf { training?.checkPoints?.isNotEmpty() == true }
                ?.let { collectedPoints ->
                    val totalTime = collectedPoints.size

                    // Only exactly two checkpoints lead to interpolation; otherwise the points
                    // keep whatever coordinates they had.
                    if (training?.checkPoints?.size?:0 == 2) {
                        val first = training!!.checkPoints[0]
                        val last = training!!.checkPoints[1]

                        // distance x and y between checkpoints
                        val diffX = last.x - first.x
                        val diffY = last.y - first.y

                        // distance x and y between each collected points
                        val stepX = diffX / totalTime
                        val stepY = diffY / totalTime

                        // detected coordinates of each collected point
                        var newX = first.x
                        var newY = first.y
                        // For checkpoints (0,0) and (10,4) and four points, the step is 2.5 by 1,
                        // giving (2.5,1), (5,2), (7.5,3) and (10,4); the last point lands on the
                        // second checkpoint.
                        collectedPoints.forEach { onePoint ->
                            newX += stepX
                            newY += stepY
                            onePoint.point = SimplePoint(newX, newY)
                        }
                    }
                }
        return collectedPointsList
    }

    private fun isCollectedPointsValid(pointsCollected: CollectedTrainingPoint): Boolean {
        return Math.abs(pointsCollected.point?.x?.toDouble() ?: 0.0) > 1.1
    }

    /**
     * Does nothing if no project has been started or the project was cleared.
     */
    override fun addCheckpoint(cp: Checkpoint) {
        training?.checkPoints?.add(cp)
    }

    private fun clearCollectedData() {
        collectedPointsList.clear()
        training = null
    }

    /**
     * Drops the collected data and the project after the base class stops.
     */
    override fun stop() {
        super.stop()
        clearCollectedData()
    }
}
