/*
 * Builds and holds the grid of training points on a floor plan as markers keyed by their
 * coordinates. create picks the calibrated or uncalibrated generator from TrainGrid, wraps each
 * generated point as a NOT_TRAINED marker, derives pointsInRow, and may correct gridStep,
 * reporting through the callback. selectClosest sets selectedPoint, which updateSelectedWithType
 * then edits in place.
 */
package com.norvivex.flex.features.indoor.presentation

import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.presentation.interfaces.TrainGrid

/**
 * сетка точек на плане, по которым идёт обучение
 */
internal class TrainGridImpl : TrainGrid {

    companion object {
        fun create(
            pixResolutionX: Int,
            pixResolutionY: Int,
            metersResolutionX: Float,
            metersResolutionY: Float,
            step: Float?,
            stepUpdatedCallback: ((pointsChanged: Boolean) -> Unit)?
        ): TrainGrid {
            val grid = TrainGridImpl()

            // Any meter size of zero or below switches to the pixel-only generator, which reads
            // step as points per row, truncated to Int.
            grid.calibrated = metersResolutionX > 0 && metersResolutionY > 0

            grid.gridStep = step ?: TrainGrid.DEFAULT_STEP

            val generatedPoints: Collection<SimplePoint> =
                if (grid.calibrated)
                    TrainGrid.calculateGird(
                        pixResolutionX,
                        pixResolutionY,
                        metersResolutionX,
                        metersResolutionY,
                        grid.gridStep
                    )
                else
                    TrainGrid.calculateGridUncalibrated(
                        pixResolutionX,
                        pixResolutionY,
                        step?.toInt() ?: TrainGrid.DEFAULT_POINTS_IN_ROW
                    )

            grid.setPoints(generatedPoints.map {
                DrawMarker(
                    it.x,
                    it.y,
                    "",
                    DrawMarker.Type.NOT_TRAINED,
                    0
                )
            })

            // The uncalibrated generator may give fewer columns than asked: 200 px with 12 per row
            // clamps to 25 px spacing and yields 8, which fires the callback below; a null step
            // never fires it.
            grid.pointsInRow = TrainGrid.calculatePointsInRow(grid.points.keys)

            // не надо обновлять, если у нас уже указанные значения в полях
            if (!grid.calibrated && grid.pointsInRow != (step?.toInt() ?: grid.pointsInRow)) {
                stepUpdatedCallback?.apply {
                    invoke(generatedPoints.size > 1)
                }
            }

            // пересчитываем шаг, если он слишком мал или больше размеров плана
            if (grid.calibrated && TrainGrid.needStepRecalc(
                    pixResolutionX, pixResolutionY,
                    metersResolutionX, metersResolutionY, grid.gridStep
                )
            ) {
                // calculateGird clamped the pixel step, so the real spacing is read back from the
                // points: 1000 px over 20 m with step 0.2 gives 10 px, clamped to 25, so gridStep
                // becomes 0.5 m.
                grid.gridStep = TrainGrid.calculateStep(
                    grid.points.keys, pixResolutionX, pixResolutionY,
                    metersResolutionX, metersResolutionY
                )

                stepUpdatedCallback?.apply {
                    invoke(generatedPoints.size <= 1)
                }
            }

            return grid
        }
    }

    private var points = HashMap<SimplePoint, DrawMarker>()

    private var calibrated = false

    override fun setPoints(points: Collection<DrawMarker>) {
        this.points.clear()
        // The old selection would refer to a marker no longer in the map.
        selectedPoint = null
        points.forEach {
            this.points[SimplePoint(it.x, it.y)] = it
        }
    }

    override fun getPoints(): List<DrawMarker> = points.values.toList()

    override var pointsInRow: Int = 0
        private set

    override var selectedPoint: DrawMarker? = null

    override var gridStep: Float = 0f
        private set

    override val isCalibrated: Boolean
        get() = calibrated

    override fun getPoint(x: Float, y: Float): DrawMarker? {
        return points[SimplePoint(x, y)]
    }

    override fun addPoint(marker: DrawMarker) {
        // pointsInRow is not recomputed here.
        points[SimplePoint(marker.x, marker.y)] = marker
    }

    override fun selectClosest(x: Float, y: Float): DrawMarker? {
        var closestDistance: Float? = null
        var closest: DrawMarker? = null

        points.values.forEach {
            // Squared distance keeps the ordering without a square root; ties keep the first
            // marker met, and an empty grid returns null and clears the selection.
            val squareDistance = (x - it.x)*(x - it.x) + (y - it.y)*(y - it.y)

            if (closestDistance == null) {
                closestDistance = squareDistance
                closest = it
            } else if (squareDistance < closestDistance!!) {
                closestDistance = squareDistance
                closest = it
            }
        }
        selectedPoint = closest
        return closest
    }

    override fun updateSelectedWithType(type: DrawMarker.Type) {
        // selectedPoint is the same object as the map entry, so the grid's marker changes too.
        selectedPoint?.type = type
    }

    override fun updatePointType(x: Float, y: Float, type: DrawMarker.Type) {
        points[SimplePoint(x, y)]?.type = type
    }
}
