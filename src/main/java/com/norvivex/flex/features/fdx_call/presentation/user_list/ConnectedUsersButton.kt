/*
 * Custom view that draws a user-list icon filling the view, with a centred count near its lower
 * right. The constructor loads the drawable, then reads styled attributes, then builds the paint.
 * That order matters because the paint copies text size and color when it is created, so attribute
 * values read afterwards would not reach it. setUsersCount changes the number and requests a
 * redraw. onMeasure computes the text position and icon bounds that onDraw then uses.
 */
package com.norvivex.flex.features.fdx_call.presentation.user_list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvivex.flex.R

class ConnectedUsersButton @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View (context, attrs, defStyleAttr) {

    /**
     * The default of 25 px is replaced by the textSize attribute when a context is given; half of
     * it also shifts the baseline down.
     */
    private var mTextSize: Float = 25f
    private var mDrawablePadding: Int = 5
    private var mPosTextY = 0f
    private var mPosTextX = 0f
    private var mDrawable: Drawable? = null
    private var mUsersCount : Int = 0
    private var mTextColor: Int = 0
    private lateinit var mTextPaint: Paint

    init {
        init(context)
        initAttrs(context, attrs, defStyleAttr)
        initPaints()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun setUsersCount(usersCount: Int) {
        mUsersCount = usersCount
        invalidate()
    }

    private fun init(context: Context?) {
        context?.let {
            mDrawable = ContextCompat.getDrawable(it, R.drawable.ic_ptv_userlist)
        }
    }

    private fun initPaints() {
        mTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mTextColor
            textSize = mTextSize
            textAlign = Paint.Align.CENTER
        }
    }

    private fun initAttrs(context: Context?, attrs: AttributeSet?, defStyle: Int) {
        context?.apply {
            val typedArray = theme.obtainStyledAttributes(attrs, R.styleable.ConnectedUsersButton, defStyle, 0)
            try {
                mTextSize = typedArray.getDimension(R.styleable.ConnectedUsersButton_textSize, 25f)
                mTextColor = typedArray.getColor(
                    R.styleable.ConnectedUsersButton_textColor,
                    ContextCompat.getColor(context, android.R.color.white)
                )
                mUsersCount = typedArray.getInt(R.styleable.ConnectedUsersButton_usersCount, 0)
            } finally {
                typedArray.recycle()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the size offered by each spec whatever its mode, so wrap_content gets the full
        // space the parent allows.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        )

        // Example: a 390 by 360 view with 25 px text puts the text centre x at 390 - 100 = 290 and
        // the baseline y at 360 - 100 + 12.5 = 272.5.
        mPosTextX = (measuredWidth - measuredWidth / 3.9).toFloat()
        mPosTextY = (measuredHeight - measuredHeight / 3.6).toFloat() + mTextSize / 2

        // Insets the icon by mDrawablePadding on every side, 5 px by default.
        mDrawable?.setBounds(
            mDrawablePadding,
            mDrawablePadding,
            measuredWidth - mDrawablePadding,
            measuredHeight - mDrawablePadding
        )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.apply {
            mDrawable?.draw(this)
            drawUsersCount(this)
        }
    }

    private fun drawUsersCount(canvas: Canvas) {
        canvas.drawText(mUsersCount.toString(), mPosTextX, mPosTextY, mTextPaint)
    }
}
