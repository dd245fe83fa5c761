/*
 * ItemTouchHelper callback that lets items be dragged in any direction, but only while drag mode
 * is on. It reports each move to a listener, which reorders the data.
 */
package com.norvivex.flex.features.my_norvivex.model

import androidx.recyclerview.widget.ItemTouchHelper

class DragCallback(private val listener: Listener) : androidx.recyclerview.widget.ItemTouchHelper.Callback() {
    var dragModeActive: Boolean = false

    /**
     * Toggling dragModeActive turns long-press dragging on or off without creating a new helper.
     */
    override fun isLongPressDragEnabled(): Boolean = dragModeActive
    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: androidx.recyclerview.widget.RecyclerView, viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder): Int {
        return makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN, 48)
    }

    override fun onSwiped(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, direction: Int) {}
    override fun onMove(recyclerView: androidx.recyclerview.widget.RecyclerView, viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, target: androidx.recyclerview.widget.RecyclerView.ViewHolder): Boolean {
        // The listener's result is ignored. Returning true tells ItemTouchHelper the move
        // happened, so it keeps tracking from the target position.
        listener.onItemMove(viewHolder.adapterPosition, target.adapterPosition)

        return true
    }

    interface Listener {
        fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    }
}
