package com.norvivex.flex.features.ptv_norvivex.view.user_list

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** Users list recycler view (custom one)  */
internal class UsersRecyclerView : RecyclerView
{
    constructor(context: Context): this(context, null)

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthSpec: Int, heightSpec: Int)
    {
        // The parent's height spec is replaced with AT_MOST 252 dp, so the list never grows past
        // that height and scrolls instead (504 px at 320 dpi).
        val newHeightSpec = View.MeasureSpec.makeMeasureSpec(UsersListView.dpToPixel(252f, context).toInt(), View.MeasureSpec.AT_MOST)
        super.onMeasure(widthSpec, newHeightSpec)
    }
}
