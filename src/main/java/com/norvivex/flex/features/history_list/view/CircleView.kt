/*
 * Draws a red, anti-aliased, stroked arc that starts at the top and sweeps by the public angle
 * field. When the size changes, the view recomputes a square drawing rectangle centred inside the
 * padding, and onDraw strokes the arc into it. Callers change the angle and then trigger a redraw.
 */
package com.norvivex.flex.features.history_list.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircleView : View {

    private val paint = Paint()
    val strokeWidth = 5F
    var angle: Float = 0F
    /**
     * This 60-pixel square, inset by the stroke width, is used until the first onSizeChanged
     * replaces it.
     */
    private var rect = RectF(strokeWidth, strokeWidth, 60F + strokeWidth, 60F + strokeWidth)
    private var layoutHeight: Int = 0
    private var layoutWidth: Int = 0
    private var circleBounds = rect

    companion object {
        /**
         * In Android's clockwise-from-three-o'clock convention, 270 degrees points to twelve
         * o'clock.
         */
        const val START_ANGLE_POINT = 270F
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = Color.RED
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutWidth = w
        layoutHeight = h
        setupBounds()
        invalidate()
    }

    private fun setupBounds() {
        // Centres a square on the smaller side; for example, a 100x60 view gives xScale 40, which
        // trims 20 pixels from the left and right.
        val minValue = if (layoutWidth < layoutHeight) layoutWidth else layoutHeight

        val xScale = layoutWidth - minValue
        val yScale = layoutHeight - minValue

        circleBounds = RectF(
                paddingLeft + xScale / 2 + strokeWidth,
                paddingTop + yScale / 2 + strokeWidth,
                width - (paddingRight + xScale / 2) - strokeWidth,
                height - (paddingBottom + yScale / 2) - strokeWidth
        )

        // Growing by half the stroke leaves a net half-stroke inset, so the outer edge of the
        // centred stroke lies on the padded square.
        rect = RectF(
                circleBounds.left - strokeWidth / 2,
                circleBounds.top - strokeWidth / 2,
                circleBounds.right + strokeWidth / 2,
                circleBounds.bottom + strokeWidth / 2
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Passing useCenter false draws only the curved outline, not a pie wedge.
        canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint)
    }
}
