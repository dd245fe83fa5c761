/*
 * Draws a user's map pin as a view, with a gray label bar across the top that holds the user's
 * name. onMeasure does all the layout work: it builds the label, sizes the view, sets the bounds
 * of the three pin drawables and stores the text and bar positions. onDraw only paints from those
 * stored values, so a layout pass must run before drawing. The view picks its pin from whether the
 * marker is the current user and from the marker's type.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

import kotlin.math.max

class UserDeepMapMapkerView @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Holds the name and type for the label and the pin choice; a change shows only after
     * onMeasure runs again.
     */
    var marker: DrawMarker? = null
    var mDrawableUser: Drawable? = null
    var mDrawableOther: Drawable? = null
    var mDrawableEmergency: Drawable? = null
    private var mText: String = ""

    /**
     * Set to true in onMeasure when the marker's name matches the current user's name, and read by
     * onDraw to pick the pin.
     */
    var isCurrent = false
    private val mTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val mRectPaint = Paint()
    private var mTextX = 0f
    private var mTextY = 0f
    private var mRectHeight = 0f
    private var mRectWidth = 0f
    private var mTextColor = 0
    private var mTextSize = 30f
    private var mDrawablePadding = 0
    private var mScaleFactor = 1f
    private val boundsText = Rect()

    /**
     * Returns a default User when no UserManager is returned, so the name check in onMeasure
     * always has a user to compare against.
     */
    private fun getCurrentUser(): User {
        return ServiceManagers.get(UserManager::class.java)?.currentUser ?: User()
    }

    init {
        init(context)
        initAttrs(context, attrs, defStyleAttr)
        initPaints()
    }

    private fun init(context: Context?) {
        // Sizes are designed for a 420 dpi screen and scaled to the actual density
        mScaleFactor = resources.displayMetrics.densityDpi / 420f
        if (context != null) {
            mDrawableUser = ContextCompat.getDrawable(context, R.drawable.ic_pin_user)
            mDrawableOther = ContextCompat.getDrawable(context, R.drawable.ic_pin_users)
            mDrawableEmergency = ContextCompat.getDrawable(context, R.drawable.ic_pin_user_emergency)
            mTextColor = ContextCompat.getColor(context, android.R.color.white)
        }
    }

    private fun initAttrs(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) {}

    private fun initPaints() {
        with(mTextPaint) {
            style = Paint.Style.FILL
            color = mTextColor
            textAlign = Paint.Align.LEFT
            // The text is 30 px at 420 dpi and about 34.3 px at 480 dpi.
            textSize = mTextSize * mScaleFactor
        }
        with(mRectPaint) {
            color = Color.GRAY
            style = Paint.Style.FILL
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        mText = if (marker?.userName == getCurrentUser().name) {
            isCurrent = true
            marker?.userName + " YOU"
        } else marker?.userName ?: ""

        mTextPaint.getTextBounds(mText, 0, mText.length, boundsText)
        // At scale 1 with text 200 px wide, usingWidth is max(210, 123) = 210 and the height is
        // 145 + text height + 15.
        val usingHeight = (mDrawableHeight * mScaleFactor).toInt()
        val drawableWidth = mDrawableWidth * mScaleFactor
        val usingWidth = max(boundsText.width() + 10, drawableWidth.toInt())

        val width = usingWidth
        val height = usingHeight + boundsText.height() + (15 * mScaleFactor).toInt()

        // The division is on integers, so with 210 the centre is 105, left is (105 − 61.5).toInt()
        // = 43 and right is 166.
        val left = (usingWidth / 2 - drawableWidth / 2).toInt()
        val top = mDrawablePadding
        val right = (usingWidth / 2 + drawableWidth / 2).toInt()
        val bottom = usingHeight

        setMeasuredDimension(width, height)

        mDrawableUser?.setBounds(left, top, right, bottom)
        mDrawableOther?.setBounds(left, top, right, bottom)
        mDrawableEmergency?.setBounds(left, top, right, bottom)

        mTextX = usingWidth / 2f - boundsText.width() / 2
        mTextY = boundsText.height() + 5 * mScaleFactor
        // The bar is 10 scaled px taller than the text, and the baseline sits 5 px below the text
        // height, inside the bar.
        mRectHeight = boundsText.height() + 10 * mScaleFactor
        mRectWidth = usingWidth.toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (canvas != null) {
            // The own-user pin comes first, then the emergency pin, then the pin for other users.
            if (isCurrent) {
                mDrawableUser?.draw(canvas)
            } else {
                if (marker?.type == DrawMarker.Type.EMERGENCY) mDrawableEmergency?.draw(canvas)
                else mDrawableOther?.draw(canvas)
            }
            // The bar and the text are drawn after the pin, so they cover its top edge.
            canvas.drawRect(0f, 0f, mRectWidth, mRectHeight, mRectPaint)
            canvas.drawText(mText, mTextX, mTextY, mTextPaint)
        }
    }

    companion object {
        /**
         * Pin size in px at 420 dpi, multiplied by mScaleFactor wherever it is used.
         */
        const val mDrawableHeight = 145
        const val mDrawableWidth = 123
    }
}
