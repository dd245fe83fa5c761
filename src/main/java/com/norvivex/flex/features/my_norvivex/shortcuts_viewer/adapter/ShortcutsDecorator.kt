package com.norvivex.flex.features.my_norvivex.shortcuts_viewer.adapter

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of [spacing] px between the cells of a grid with [columns] columns: the gap is shared by
 * the two neighbours of a column, and every row but the first gets it above.
 */
class ShortcutsDecorator(private val columns: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % columns
        outRect.left = column * spacing / columns
        outRect.right = spacing - (column + 1) * spacing / columns
        outRect.top = if (position >= columns) spacing else 0
    }
}
