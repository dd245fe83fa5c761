/*
 * Draws one mode icon when collapsed and, on a press, animates open to three times its height in
 * width so both icons show side by side. A ValueAnimator from 0 to 1 drives the expansion; its
 * current value picks the draw path and tells onTouch whether the view is open. The openedSubject
 * carries the open or closed state, and each emission triggers a relayout in which onMeasure reads
 * that state to pick the width. The switched observable publishes the boolean mode, starting at
 * false.
 */
package com.norvivex.flex.app.main.custom_view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.norvivex.flex.R
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class AnimatedSwitchButton(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {

    private val TAG = AnimatedSwitchButton::class.java.simpleName

    private val firstIcon: Drawable
    private val secondIcon: Drawable

    private var switch: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val switched: Observable<Boolean> get() = switch

    private var openedSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    /**
     * Target state recorded at touch time; the animator listener emits it when the animation ends
     * or is cancelled, so the view narrows only after the closing animation.
     */
    private var openedClosedFlag = false

    private val animatorSet = AnimatorSet()
    /**
     * A value of 0 means closed and 1 fully open; start runs 0 to 1 and reverse runs back to 0.
     */
    private var animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    val animatedValue: Float
        get() = animator.animatedValue as Float

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        with(context.obtainStyledAttributes(attrs, R.styleable.AnimatedSwitchButton)) {
            // Attribute indices 0 and 1 pick the two icons, with these drawables used when the
            // attribute is absent.
            val firstIconId = getResourceId(0, R.drawable.ic_server_mode)
            val secondIconId = getResourceId(1, R.drawable.ic_local_mode)
            firstIcon = resources.getDrawable(firstIconId)
            secondIcon = resources.getDrawable(secondIconId)
            recycle()
        }

        paint.color = resources.getColor(R.color.gray_6)
        paint.strokeWidth = 2f
        paint.style = Paint.Style.STROKE
        // Corner radius is 5 dp in pixels, e.g. 10 px at density 2.
        val radius = 5f * resources.displayMetrics.density
        paint.pathEffect = CornerPathEffect(radius)

        animatorSet.play(animator)

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                openedSubject.onNext(openedClosedFlag)
            }

            override fun onAnimationCancel(animation: Animator?) {
                openedSubject.onNext(openedClosedFlag)
            }

            override fun onAnimationStart(animation: Animator?) {}
        })

        setOnTouchListener { v, event -> onTouch(v, event) }

        // A BehaviorSubject replays its current value on subscribe, so this also requests a first
        // layout with the initial false.
        openedSubject.subscribe {
            requestLayout()
            invalidate()
        }

        animator.addUpdateListener { invalidate() }
    }

    private fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // When closed, the flag is emitted at once so the view widens before the opening
            // animation starts; when open, the right half toggles the mode and then closes, and
            // the left half only closes.
            if (animatedValue <= 0f) {
                openedClosedFlag = true
                openedSubject.onNext(openedClosedFlag)
                open()
            } else {
                openedClosedFlag = false
                // With height 100 and the view open, the width is 300, so presses past x 150
                // toggle.
                if (event.x > measuredWidth / 2) {
                    switch()
                } else {
                    close()
                }
            }
        }
        // Every touch event is consumed, including moves and releases.
        return true
    }

    private fun open() {
        animator.start()
    }

    private fun close() {
        animator.reverse()
    }

    private fun switch() {
        // A missing value counts as false, so the first toggle emits true.
        switch.onNext(!(switch.value ?: false))
        close()
    }

    fun setSwitched(switched: Boolean) {
        switch.onNext(switched)
        close()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val h = measuredHeight
        // Icons are 90% of the height, e.g. 90 by 90 at height 100; the 0.05 translation in
        // drawing leaves a 5 px margin around them.
        val width = (h * 0.9).toInt()
        firstIcon.setBounds(0, 0, width, width)
        secondIcon.setBounds(0, 0, width, width)
        val w = h * if (openedSubject.value == true) 3 else 1
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        if (animatedValue <= 0) {
            drawClose(canvas)
        } else {
            drawProcessed(canvas)
        }
        super.onDraw(canvas)
    }

    private fun drawClose(canvas: Canvas) {
        canvas.translate(0.05f * measuredHeight, 0.05f * measuredHeight)
        if (switch.value == true) {
            secondIcon.draw(canvas)
        } else {
            firstIcon.draw(canvas)
        }
    }

    private fun drawProcessed(canvas: Canvas) {
        // At animated value 0.5 and height 100, d is 100, the outline is 200 wide and the second
        // icon sits 100 px right of the first.
        val d = 2f * measuredHeight * animatedValue
        canvas.drawRect(0f, 0f, measuredHeight + d, measuredHeight.toFloat(), paint)
        var firstIcon: Drawable = this.firstIcon
        var secondIcon: Drawable = this.secondIcon
        // The icon of the current mode is drawn at the left, matching what drawClose shows, and
        // the other icon slides out to the right.
        if (switch.value == true) {
            firstIcon = this.secondIcon
            secondIcon = this.firstIcon
        }
        canvas.translate(0.05f * measuredHeight, 0.05f * measuredHeight)
        firstIcon.draw(canvas)
        canvas.translate(d, 0f)
        secondIcon.draw(canvas)
    }

}
