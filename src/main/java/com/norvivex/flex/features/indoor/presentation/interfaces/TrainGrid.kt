/*
 * Contract for a training-point grid plus geometry shared by implementations. calculateGird spaces
 * points by a meter step converted to pixels, calculateGridUncalibrated by a requested count per
 * row; both emit points column by column, so the first point lies in the row with the smallest y.
 * calculatePointsInRow, needStepRecalc and calculateStep inspect that output, and MINIMUM_PIX_STEP
 * is the pixel floor both generators apply to their step.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import kotlin.math.roundToInt

interface TrainGrid {

    fun setPoints(points: Collection<DrawMarker>)

    fun getPoints(): List<DrawMarker>

    var selectedPoint: DrawMarker?

    val gridStep: Float // расстояние м/у точками в метрах

    val isCalibrated: Boolean

    val pointsInRow: Int

    fun getPoint(x: Float, y: Float): DrawMarker?

    fun addPoint(marker: DrawMarker)

    fun updateSelectedWithType(type: DrawMarker.Type)

    fun updatePointType(x: Float, y: Float, type: DrawMarker.Type)

    /**
     * выбирает в коллекции точку, ближайшую к переданным координатам
     * возвращает [DrawMarker], который является ближайшим к переданным координатам
     */
    fun selectClosest(x: Float, y: Float): DrawMarker?

    companion object {
        const val MINIMUM_PIX_STEP = 25

        const val DEFAULT_STEP = 2f

        const val DEFAULT_POINTS_IN_ROW = 12

        // Counts points sharing the first point's y; for generator output that is the column
        // count, e.g. 11 for a 1000 px plan with 100 px steps, and 0 for an empty collection.
        fun calculatePointsInRow(points: Collection<SimplePoint>): Int {
            return if (points.isEmpty()) {
                0
            } else {
                points.filter {
                    it.y == points.first().y
                }.size
            }
            // TODO костыль - нет ничего менее безопасного, чем хвататься
            //  за нулевой/первый элемент :D
        }

        fun needStepRecalc(
            pixResolutionX: Int,
            pixResolutionY: Int,
            metersResolutionX: Float,
            metersResolutionY: Float,
            step: Float
        ): Boolean {

            // Step in pixels per axis, rounded: 1000 px over 20 m with step 0.4 gives 20 px, under
            // the 25 px floor, so a recalculation is needed; step 15 on a 20 by 10 m plan also
            // needs one since it exceeds 10.
            val stepPixX = (pixResolutionX * step / metersResolutionX).roundToInt()
            val stepPixY = (pixResolutionY * step / metersResolutionY).roundToInt()

            return stepPixX.coerceAtMost(stepPixY) < MINIMUM_PIX_STEP ||
                    step > metersResolutionX.coerceAtMost(metersResolutionY)
        }

        fun calculateStep(
            points: Collection<SimplePoint>,
            pixResolutionX: Int,
            pixResolutionY: Int,
            metersResolutionX: Float,
            metersResolutionY: Float
        ): Float {

            // если точек, расположенных по горизинтали, меньше двух, то придётся разбираться со столбцом
            val isRow = calculatePointsInRow(points) >= 2

            // With at least two points in the first row, the step is the gap between that row's
            // two smallest x values over pixels per meter along x; otherwise the first column's y
            // gap is used along y, and with two points or fewer the larger meter size is returned.
            var step = if (isRow) {
                val pixMeter = pixResolutionX.toFloat() / metersResolutionX

                // второй элемент, первый элемент
                val xs = sortedSetOf<Float>().apply {
                    points
                        .filter { it.y == points.first().y }
                        .forEach { add(it.x) }
                }.let { it.elementAt(1).toFloat() to it.elementAt(0).toFloat() }

                (xs.first - xs.second) / pixMeter

            } else {
                if (points.size <= 2) {
                    // тогда точек всего две на план :) в принципе, может и так быть
                    if (metersResolutionX > metersResolutionY) metersResolutionX else metersResolutionY
                } else {
                    val pixMeter = pixResolutionY.toFloat() / metersResolutionY

                    val ys = sortedSetOf<Float>().apply {
                        points
                            .filter { it.x == points.first().x }
                            .forEach { add(it.y) }
                    }.let { it.elementAt(1).toFloat() to it.elementAt(0).toFloat() }

                    (ys.first - ys.second) / pixMeter
                }
            }
            return step
        }

        /**
         * генерирует набор пар координат точек, по которым [DrawableIndoorTrainFragment]
         * должна рисовать сетку
         * метод хорош только если у нас есть метрические значения для плана,
         * только тогда он сгенерирует сетку с OFFSET'ами для равномерного распределения точек
         */
        fun calculateGird(
            pixResolutionX: Int,
            pixResolutionY: Int,
            metersResolutionX: Float,
            metersResolutionY: Float,
            step: Float
        ): Collection<SimplePoint> {

            val pixPerMeterX: Float = pixResolutionX / metersResolutionX
            val pixPerMeterY: Float = pixResolutionY / metersResolutionY

            val stepPixX = (step * pixPerMeterX).toInt()
            val stepPixY = (step * pixPerMeterY).toInt()

            val minStep = MINIMUM_PIX_STEP
            // Steps under 25 px are raised to 25; a step reaching the plan width becomes width +
            // 1, leaving one column centered at width / 2, e.g. 1000 px gives x = 500.
            val fixedStepX = if (stepPixX < minStep) {
                minStep
            } else if (stepPixX >= pixResolutionX) {
                pixResolutionX + 1
            } else {
                stepPixX
            }

            val fixedStepY = if (stepPixY < minStep) {
                minStep
            } else if (stepPixY >= pixResolutionY) {
                pixResolutionY + 1
            } else {
                stepPixY
            }

            // Leftover pixels are split evenly at both edges: 1030 px with 100 px steps gives
            // offset 15 and x from 15 to 1015.
            val offsetX = (pixResolutionX % fixedStepX) / 2
            val offsetY = (pixResolutionY % fixedStepY) / 2

            val stepsX = pixResolutionX / fixedStepX
            val stepsY = pixResolutionY / fixedStepY

            val points = ArrayList<SimplePoint>()

            // Both ranges are inclusive, so each axis has steps + 1 points; 1000 by 500 px at 100
            // px gives 11 by 6 = 66.
            for (currentStepX in 0..stepsX) {
                for (currentStepY in 0..stepsY) {
                    val x = currentStepX * fixedStepX + offsetX
                    val y = currentStepY * fixedStepY + offsetY

                    points.add(SimplePoint(x.toFloat(), y.toFloat()))
                }
            }
            return points
        }

        /**
         * генерирует точки для сетки, когда план еще не откалиброван,
         * так что основываться будем на том, сколько их в строке
         */
        fun calculateGridUncalibrated(
            pixResolutionX: Int,
            pixResolutionY: Int,
            pointsInRow: Int
        ): Collection<SimplePoint> {

            // Spacing is width over the requested count, floored at 25 px; rounding width over
            // spacing then gives fewer columns when the floor applies.
            var steppedIn = (pixResolutionX.toFloat() / pointsInRow).let {
                if (it < MINIMUM_PIX_STEP) MINIMUM_PIX_STEP.toFloat() else it
            }

            val steps = (pixResolutionX / steppedIn).roundToInt()
            val stepsY = (pixResolutionY / steppedIn).roundToInt()

            // Columns sit half a step from the left edge and the row block is centered vertically:
            // 1200 by 600 px with 12 per row gives spacing 100, x from 50 to 1150 and y from 50 to
            // 550.
            val offsetX = steppedIn / 2
            val offsetY = (pixResolutionY - ((stepsY - 1) * steppedIn)) / 2

            val points = ArrayList<SimplePoint>()
            for (x in 0 until steps) {
                for (y in 0 until stepsY) {
                    val xCoord = (x * steppedIn + offsetX).roundToInt()
                    val yCoord = (y * steppedIn + offsetY).roundToInt()

                    points.add(SimplePoint(xCoord.toFloat(), yCoord.toFloat()))
                }
            }
            return points
        }
    }
}
