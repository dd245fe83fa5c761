/*
 * Declares a grid-based training scan whose Project wraps a TrainGrid, retypes its markers by
 * training state and selection, and mostly reports changes through onPointsChanged. The interface
 * mirrors the grid's state and adds the scan lifecycle, export, discard, commit and clearing
 * calls.
 */
package com.norvivex.flex.features.indoor.presentation.view_training

import com.norvivex.flex.features.indoor.common_entities.IndoorException
import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.interfaces.TrainGrid
import io.reactivex.Completable

interface TrainingScanCase {
    val points:Collection<DrawMarker>
    val pointsInRow:Int
    val gridStep:Float
    val selectedPoint:DrawMarker?
    val isCalibrated:Boolean

    class Project (
        val levelNumber: Int,
        private val grid:TrainGrid,
        val beaconCountFoundCallback:(Int) -> Unit,
        val doOnError:(IndoorException)->Unit,
        private val onPointsChanged:(List<DrawMarker>)->Unit
    ) {
        /**
         * The old selection is retyped before the grid moves it, then the new one gets newType;
         * oldType null leaves the old marker untouched. The result may be null.
         */
        fun selectClosestPoint(x:Float, y:Float, oldType:DrawMarker.Type?, newType:DrawMarker.Type):DrawMarker? {
            updateSelectedWithType(oldType)
            val selectedPoint = grid.selectClosest(x, y)
            updateSelectedWithType(newType)
            onPointsChanged(points)
            return selectedPoint
        }

        /**
         * Trained points go first, so a coordinate in both lists ends as TRAINING_NEW_DATA; each
         * flag lets missing coordinates be added as markers.
         */
        fun updatePointsType(trained:List<SimplePoint>,
                             withNewData:List<SimplePoint>,
                             addTrainedOffGrid:Boolean = false,
                             addNotSentOffGrid:Boolean = false) {
            for (t in trained) {
                updatePoint(t, DrawMarker.Type.TRAINING_NO_NEW_DATA, addTrainedOffGrid)
            }
            for (t in withNewData) {
                updatePoint(t, DrawMarker.Type.TRAINING_NEW_DATA, addNotSentOffGrid)
            }
            onPointsChanged(points)
        }

        fun clearTrainedPointsExcept(trained:List<SimplePoint>) {
            // Unlisted TRAINING_NO_NEW_DATA points revert to NOT_TRAINED, matched by SimplePoint
            // equality; onPointsChanged is not called here.
            for (gp in grid.getPoints().filter { it.type== DrawMarker.Type.TRAINING_NO_NEW_DATA }) {
                val gridPointCoordinate = SimplePoint(gp.x, gp.y)
                if (!trained.contains(gridPointCoordinate)) {
                    updatePoint(gridPointCoordinate, DrawMarker.Type.NOT_TRAINED)
                }
            }
        }


        /**
         * gridPoint is read before any add, so an added marker keeps its creation type and skips
         * the update; a TRAINING_SELECTED point is never retyped.
         */
        private fun updatePoint(point:SimplePoint, newType:DrawMarker.Type, addTrainedOffGrid:Boolean = false) {
            val gridPoint = grid.getPoint(point.x, point.y)
            if (addTrainedOffGrid && gridPoint==null) {
                grid.addPoint(DrawMarker(point.x, point.y,"",newType,0,false))
            }
            if (gridPoint!=null && gridPoint.type!= DrawMarker.Type.TRAINING_SELECTED) {
                grid.updatePointType(point.x, point.y, newType)
            }
        }

        private fun updateSelectedWithType(type:DrawMarker.Type?) {
            if (type!=null) grid.updateSelectedWithType(type)
        }

        /**
         * The selection is retyped before it is dropped, since afterwards there is no selected
         * point left to change.
         */
        fun clearSelection(newType:DrawMarker.Type) {
            grid.updateSelectedWithType(newType)
            grid.selectedPoint = null
            onPointsChanged(points)
        }

        val isGridCalibrated get() = grid.isCalibrated

        val gridStep get() = grid.gridStep
        val pointsInRow get() = grid.pointsInRow
        val selectedPoint get() = grid.selectedPoint
        /**
         * Each read calls grid.getPoints() again.
         */
        val points get() = grid.getPoints()

    }

    fun setTrainingProject(training:Project)

    fun startTrainingScan()

    fun pauseTraining()
    fun resumeTraining()

    fun finishTrainingScan()
    fun cancelTrainingScan()

    fun selectPoint(x: Float, y: Float)

    fun getNotSentDataForExport(useGlobalCoordinate:Boolean): List<String>
    fun discardNotSentForSelected(selected: DrawMarker)

    fun commitScannedData(onProgressChanged:(Int,Int)->Unit): Completable
    fun clearSelection()
    fun clearSentData()
}
