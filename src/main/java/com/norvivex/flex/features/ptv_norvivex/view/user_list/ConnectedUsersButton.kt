/*
 * Draws an icon with a user count painted over its lower right area. Construction loads the icon,
 * reads text size, color and count from XML attributes, then builds the text paint from them.
 * onMeasure sizes the view and places both the icon and the text, and onDraw paints the icon first
 * and the number on top. setUsersCount replaces the number and asks for a redraw.
 */
package com.norvivex.flex.features.ptv_norvivex.view.user_list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.norvivex.flex.R

class ConnectedUsersButton @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    private var mDrawable: Drawable? = null

    private var mUsersCount: Int = 0

    @ColorInt
    private var mTextColor: Int = 0

    private var mTextSize: Float = 25f

    private var mPosTextX: Float = 0f
    private var mPosTextY: Float = 0f

    private lateinit var mTextPaint: Paint

    private var mDrawablePadding: Int = 5

    /**
     * Order matters: initPaints reads mTextSize and mTextColor, so it must run after initAttrs or
     * the paint would keep the field defaults.
     */
    init {
        init(context)
        initAttrs(context, attrs, defStyleAttr)
        initPaints()
    }

    /**
     * Only invalidates, with no new layout, because the text position depends on the view size and
     * not on the number shown.
     */
    fun setUsersCount(count: Int) {
        this.mUsersCount = count
        invalidate()
    }

    private fun init(context: Context?) {
        context?.run {
            mDrawable = ContextCompat.getDrawable(this, R.drawable.ic_ptv_userlist)
        }
    }

    private fun initPaints() {
        mTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mTextColor
            textSize = mTextSize
            textAlign = Paint.Align.CENTER
        }
    }

    /**
     * With a null context nothing is read and every value keeps its default: size 25 px, color 0
     * (fully transparent) and count 0; the icon also stays unset, so onDraw paints only the
     * number.
     */
    private fun initAttrs(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) {
        context?.run {
            val attributes = theme.obtainStyledAttributes(attrs, R.styleable.ConnectedUsersButton, defStyleAttr, 0)
            try {
                mTextSize = attributes.getDimension(R.styleable.ConnectedUsersButton_text_size, 25f)
                mTextColor = attributes.getColor(R.styleable.ConnectedUsersButton_text_color, ContextCompat.getColor(this, android.R.color.white))
                mUsersCount = attributes.getInt(R.styleable.ConnectedUsersButton_amount_users, 0)
            } finally {
                attributes.recycle()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes each spec's size whatever its mode. For example, a 390×360 spec with the default
        // size gives x = 390 - 390/3.9 = 290 and a baseline of y = 360 - 360/3.6 + 25/2 = 272.5,
        // and the icon gets bounds inset by 5 px on each side.
        setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec)
        )
        // The count sits near the lower right corner of the icon
        mPosTextX = (measuredWidth - measuredWidth / 3.9).toFloat()
        mPosTextY = (measuredHeight - measuredHeight / 3.6).toFloat() + mTextSize / 2
        mDrawable?.setBounds(
                mDrawablePadding,
                mDrawablePadding,
                measuredWidth - mDrawablePadding,
                measuredHeight - mDrawablePadding
        )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.run {
            mDrawable?.draw(this)
            drawUsersCount(this)
        }
    }

    private fun drawUsersCount(canvas: Canvas) {
        canvas.drawText(mUsersCount.toString(), mPosTextX, mPosTextY, mTextPaint)
    }
}
