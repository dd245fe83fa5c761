/*
 * Declares a checkpoint-based training scan: a Project carries location, level, checkpoints and
 * callbacks for beacon counts, finish and errors, and the interface starts, extends, pauses,
 * resumes, stops and commits the scan.
 */
package com.norvivex.flex.features.indoor.presentation.view_training

import com.norvivex.flex.features.indoor.common_entities.IndoorException
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.use_cases.Checkpoint
import io.reactivex.Completable

interface TrainingDeepScanCase {

    class Project(val locationId:Int,
                  val levelNumber: Int,
                  points:List<DrawMarker>,
                  val beaconCountFoundCallback:(Int) -> Unit,
                  val doAfterFinish:()->Unit,
                  val doOnError:(IndoorException)->Unit) {

        /**
         * Each marker becomes a checkpoint with its x, y and timestamp, kept in marker order in a
         * mutable list.
         */
        val checkPoints= points.map {
            Checkpoint(it.x, it.y, it.timeStamp)
        }.toMutableList()

    }


    fun startTrainingScan(training:Project)
    fun addCheckpoint(cp:Checkpoint)
    fun stopTrainingScan()

    fun pauseTraining()
    fun resumeTraining()

    fun commitScannedData():Completable
}
