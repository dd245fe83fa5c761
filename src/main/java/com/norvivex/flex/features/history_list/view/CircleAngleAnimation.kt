/*
 * Animates a CircleView's sweep angle linearly toward a target by writing each interpolated value
 * into the view and requesting layout.
 */
package com.norvivex.flex.features.history_list.view

import android.view.animation.Animation
import android.view.animation.Transformation

class CircleAngleAnimation(private val circle: CircleView, newAngle: Int) : Animation() {

    /**
     * Captured when the animation object is built, not when it starts running.
     */
    private val oldAngle = circle.angle
    private val newAngle = newAngle.toFloat()

    override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
        val angle = oldAngle + (interpolatedTime * (newAngle - oldAngle))

        circle.angle = angle
        circle.requestLayout()
    }
}
