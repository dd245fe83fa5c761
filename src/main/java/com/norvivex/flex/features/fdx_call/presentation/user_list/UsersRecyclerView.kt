/*
 * RecyclerView that caps its height at 252 dp by replacing the parent's height spec with an
 * AT_MOST spec, so the list grows with its rows up to that limit.
 */
package com.norvivex.flex.features.fdx_call.presentation.user_list

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class UsersRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val hSpec = UsersListView.dpToPixel(252f, context).toInt().let { MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST) }
        super.onMeasure(widthSpec, hSpec)
    }
}
