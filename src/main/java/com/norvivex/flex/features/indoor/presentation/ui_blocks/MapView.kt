/*
 * Zoomable view that draws indoor-map markers and track lines over a subsampled floor image.
 * Markers arrive through setMarker or setMarkers into mDrawList. Each draw joins flagged markers
 * with lines and then paints their type-specific bitmaps. Single taps inside the image are
 * reported to the Listener in source coordinates. Camera moves run as 700 ms animations;
 * animationLock is set while one runs, and during that time setMarker and clearMap are ignored.
 * When the image is not ready yet, the move waits for its onReady event.
 */
package com.norvivex.flex.features.indoor.presentation.ui_blocks

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.utils.BitmapExtractor
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class MapView(context: Context, attr: AttributeSet): SubsamplingScaleImageView(context, attr) {

    companion object {
        private const val MAX_SCALE = 20f
        private const val DBLTAP_SCALE = 10f
        private const val DEFAULT_SCALE_VALUE = 1f
    }

    /**
     * Receives taps that land inside the image bounds, in source-image pixel coordinates.
     */
    interface Listener {
        fun onMapPointPlaced(point: PointF)
    }

    /**
     * Scales text to the screen as densityDpi / 420; for example, 560 dpi gives about 1.33, so
     * FONT_SIZE 34 becomes a text size of about 45.3 px.
     */
    private val mDensityFactor: Float
    /**
     * Markers in draw order; later entries are painted on top.
     */
    private val mDrawList = ArrayList<DrawMarker>()
    /**
     * Prescaled bitmap per marker type; a type whose resource gives no bitmap is absent here and
     * is skipped when drawing.
     */
    private val resMapping =  HashMap<DrawMarker.Type, Bitmap?>()
    /**
     * True while a scale/center animation runs; launchAnimation sets it and MapAnimationListener
     * clears it.
     */
    private val animationLock: AtomicBoolean = AtomicBoolean(false)
    private val animationListener = MapAnimationListener()
    private val mPaintOthers = Paint()
    private val mPaintPoint = Paint()
    private val mPaintPointCircle: Paint
    private val mPaintTraining = Paint()
    private val mPaintTrack = Paint()
    private val mPaintTextBg = Paint()
    private val mPaintText = TextPaint()
    /**
     * Reused scratch point for source-to-view conversion; addTextTitle reads the value that
     * drawMarkers last wrote here.
     */
    private val vPoint = PointF()
    private val mTextBgRect = Rect()

    private var mapViewListener: Listener? = null
    private var gestureDetector: GestureDetector? = null

    init {
        mPaintPointCircle = Paint()
        mDensityFactor = resources.displayMetrics.densityDpi / 420f

        DrawMarker.Type.values().forEach {
            val bitmap = BitmapExtractor.getBitmap(context.applicationContext, DrawMarker.getResByType(it))
            if (bitmap != null) {
                // Point markers shrink to 60% and other markers to 80%; for example, a 100×50
                // bitmap becomes 60×30 or 80×40.
                val scaleW = if (it == DrawMarker.Type.POINT) (bitmap.width * POINT_SCALE)
                else (bitmap.width * OTHER_SCALE)
                val scaleH = if (it == DrawMarker.Type.POINT) (bitmap.height * POINT_SCALE)
                else (bitmap.height * OTHER_SCALE)
                resMapping.put(it, Bitmap.createScaledBitmap(bitmap, Math.round(scaleW), Math.round(scaleH), true))
            }
        }
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (mapViewListener != null && isReady) {
                    val pointf = viewToSourceCoord(e.x, e.y) ?: PointF(0f, 0f)
                    val mapCenter = center ?: PointF(0f, 0f)
                    // bounds of the source image in source coordinates
                    val topLeft = PointF(0f, 0f)
                    // Only taps that land on the image itself, between (0,0) and (sWidth,sHeight)
                    // in source pixels, reach the listener; other taps return false.
                    val bottomRight = PointF(topLeft.x + sWidth, topLeft.y + sHeight)
                    val rect = Rect(
                                topLeft.x.toInt(), topLeft.y.toInt(),
                                bottomRight.x.toInt(), bottomRight.y.toInt()
                            )
                    if (rect.contains(pointf.x.toInt(), pointf.y.toInt())) {
                        mapViewListener?.onMapPointPlaced(pointf)
                        return true
                    }
                }
                return false
            }
        })
        initGraphics()
    }

    private fun initGraphics() {
        // An alpha of 50 out of 255 keeps the accuracy circle mostly see-through.
        mPaintPointCircle.setARGB(50, 50, 180, 230)
        mPaintPointCircle.isAntiAlias = true
        mPaintPoint.isAntiAlias = true
        mPaintOthers.isAntiAlias = true
        mPaintTraining.isAntiAlias = true
        // Alpha 127 draws all non-point marker bitmaps half-transparent.
        mPaintTraining.alpha = 127
        mPaintTextBg.color = resources.getColor(R.color.gray_4)
        mPaintTextBg.isAntiAlias = true
        mPaintText.textSize = FONT_SIZE * mDensityFactor
        mPaintText.isAntiAlias = true
        mPaintText.style = Paint.Style.FILL
        mPaintText.textAlign = Paint.Align.CENTER
        mPaintText.typeface = Typeface.DEFAULT_BOLD
        mPaintText.color = Color.WHITE
        mPaintTrack.color = resources.getColor(R.color.indoor_shape_blue)
    }

    fun setMarker(marker: DrawMarker) {
        // Calls made during an animation are dropped, not queued.
        if (!animationLock.get()) {
            mDrawList.add(marker)
            // Sorts alphabetically by type name, which sets both the draw order and which markers
            // the track lines join.
            mDrawList.sortWith(Comparator { m1, m2 -> m1.type.name.compareTo(m2.type.name) })
            invalidate()
        }
    }

    fun setMarkers(markers: Collection<DrawMarker>) {
        mDrawList.clear()
        // Each marker is copied, so later changes to the caller's objects do not show on the map.
        markers.forEach { mDrawList.add(DrawMarker(it)) }
        // Sorted by type ordinal, highest first; unlike setMarker, this path does not check
        // animationLock.
        mDrawList.sortWith(Comparator { m1, m2 -> m2.type.ordinal.compareTo(m1.type.ordinal) })
        invalidate()
    }

    fun clearMap() {
        if (!animationLock.get()) {
            mDrawList.clear()
            invalidate()
        }
    }

    fun scaleAndCenterWhenReady(scale: Float, center: PointF) {
        when (isReady) {
            true -> launchAnimation(scale, center)
            // Waits until the image is ready and then runs the animation through the view's image
            // event listener.
            false -> setOnImageEventListener(DoWhenImageReady { launchAnimation(scale, center) })
        }
    }

    private fun launchAnimation(scale: Float, center: PointF) {
        // animateScaleAndCenter can return null; in that case nothing starts and the lock stays
        // clear.
        animateScaleAndCenter(scale, center)
                ?.withDuration(700)
                ?.withInterruptible(true)
                ?.withOnAnimationEventListener(animationListener)
                ?.apply {
                    // The lock is set before start, so marker updates are held off for the full
                    // 700 ms or until the animation is interrupted.
                    animationLock.set(true)
                    start()
                }
    }

    fun addTapListener(listener: Listener) {
        mapViewListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Super handles pan and zoom and the detector handles single taps; returning true keeps
        // the view receiving the rest of the gesture.
        super.onTouchEvent(event)
        gestureDetector?.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isReady) return
        // Track width follows the zoom at 6 source pixels; for example, it is 12 px on screen at
        // scale 2.
        mPaintTrack.strokeWidth = 6 * scale
        var startX = 0f
        var startY = 0f
        mDrawList.forEachIndexed { i, dm ->
            sourceToViewCoord(dm, vPoint)
            // A marker with connectOthers gets a line from the previous marker; the start point
            // advances on every marker, whether linked or not.
            if (dm.connectOthers && i > 0) {
                canvas.drawLine(startX, startY, vPoint.x, vPoint.y, mPaintTrack)
            }
            startX = vPoint.x
            startY = vPoint.y
        }
        drawMarkers(canvas, false)
    }

    private fun drawMarkers(canvas: Canvas, firstPass: Boolean) {
        // Iterates a snapshot of mDrawList, so a change to the list during the loop does not
        // affect it.
        ArrayList<DrawMarker>(mDrawList).forEach {
            sourceToViewCoord(it, vPoint)
            val type = it.type
            resMapping[type]?.apply {
                // Centres the bitmap on the marker; for example, a 60 px wide bitmap at x=300
                // starts at x=270.
                val left = vPoint.x - width / 2f
                val top = vPoint.y - height / 2f

                if (type == DrawMarker.Type.POINT) {
                    // The accuracy circle's radius is deviation in source pixels, converted to
                    // screen pixels by the current zoom.
                    canvas.drawCircle(vPoint.x, vPoint.y, it.deviation * scale, mPaintPointCircle)
                    canvas.drawBitmap(this, left, top, mPaintPoint)
                } else if (type == DrawMarker.Type.NOT_TRAINED
                    || type == DrawMarker.Type.TRAINING_NO_NEW_DATA
                    || type == DrawMarker.Type.TRAINING_NEW_DATA) {
                    canvas.drawBitmap(this, left, top, mPaintTraining)
                } else if (type == DrawMarker.Type.TRAINING_SELECTED) {
                    canvas.drawBitmap(this, left, top, mPaintTraining)
                } else {
                    canvas.drawBitmap(this, left, top, mPaintTraining)
                    // Only these remaining types get a name label, and only when the user name is
                    // not empty.
                    it.userName?.let { userName -> if ("" != userName) addTextTitle(canvas, userName, top) }
                }
            }
        }
    }


    private fun addTextTitle(canvas: Canvas, text: String, vY: Float) {
        // The bounds are relative to the text baseline, so top is negative until the rect is
        // offset.
        mPaintText.getTextBounds(text,0, text.length, mTextBgRect)
        val left = vPoint.x.toInt() - mTextBgRect.width() / 2
        // Centres the box on the marker and moves its baseline to 18 px (6 + 2×6) above the bitmap
        // top; the inset then grows each side by TITLE_MARGIN.
        mTextBgRect.offset(left, vY.toInt() - TITLE_PADING - TITLE_PADING * 2)
        mTextBgRect.inset(-TITLE_MARGIN, -TITLE_MARGIN)
        canvas.drawRect(mTextBgRect, mPaintTextBg)

        // The text is centred horizontally in the box, with its baseline TITLE_PADING above the
        // box bottom.
        canvas.drawText(
                text,
                mTextBgRect.centerX().toFloat(),
                mTextBgRect.bottom.toFloat() - TITLE_PADING,
                mPaintText
        )
    }

    /**
     * Each way an animation ends releases the lock, so marker updates resume.
     */
    private inner class MapAnimationListener: OnAnimationEventListener {
        override fun onComplete() { animationLock.set(false) }
        override fun onInterruptedByUser() { animationLock.set(false) }
        override fun onInterruptedByNewAnim() { animationLock.set(false) }
    }
    /**
     * Runs the given action once the image reports that it is ready.
     */
    private inner class DoWhenImageReady(val action: () -> Unit): DefaultOnImageEventListener() {
        override fun onReady() {
            super.onReady()
            action.invoke()
        }
    }
}
