/*
 * Base adapter that adds keyboard and D-pad control to a RecyclerView by tracking one selected
 * position. Up and down keys move the selection, and confirm keys turn into a click on release or
 * a long click while held on the selected item's view. The key listener is installed when the
 * adapter is attached, and onBindViewHolder marks the selected item view as selected. Clicks
 * through the inner ViewHolder move the selection as well.
 */
package com.norvivex.flex.app.main.presenters

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class InputTrackingRecyclerViewAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    private var recyclerView: RecyclerView? = null
    /**
     * Set when a long click fires, so the release that follows does not also click.
     */
    private var longPressHandled = false
    var selectedItem = 0

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        recyclerView.setOnKeyListener(View.OnKeyListener { v: View, keyCode: Int, event: KeyEvent ->

            val lm = recyclerView.layoutManager
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (isConfirmButton(event)) {
                    // Calling startTracking on the first down lets the framework mark a later
                    // repeat event with FLAG_LONG_PRESS.
                    if (event.flags and KeyEvent.FLAG_LONG_PRESS == KeyEvent.FLAG_LONG_PRESS) {
                        val viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedItem)
                        viewHolder?.itemView?.performLongClick()
                        longPressHandled = true
                    } else {
                        // Reset only on the first down of a new press, so repeats after a long
                        // click keep the flag set.
                        if (event.repeatCount == 0) longPressHandled = false
                        event.startTracking()
                    }
                    return@OnKeyListener true
                } else if (lm != null) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // At the first or last item this returns false, leaving the key unconsumed
                        // for other handlers.
                        return@OnKeyListener tryMoveSelection(lm, 1)
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return@OnKeyListener tryMoveSelection(lm, -1)
                    }
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                // Clicks on release, only if no long click fired during this press.
                if (isConfirmButton(event) && !longPressHandled) {
                    val viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedItem)
                    viewHolder?.itemView?.performClick()
                    return@OnKeyListener true
                }
            }
            // Other keys and actions are not consumed.
            false
        })
    }

    private fun tryMoveSelection(lm: RecyclerView.LayoutManager, direction: Int): Boolean {

        val nextSelectItem = selectedItem + direction
        // If still within valid bounds, move the selection, notify to redraw, and
        // scroll to make the selected view visible.
        if (nextSelectItem >= 0 && nextSelectItem < itemCount) {
            // Both old and new positions are rebound so onBindViewHolder clears the old highlight
            // and sets the new one.
            notifyItemChanged(selectedItem)
            selectedItem = nextSelectItem
            notifyItemChanged(selectedItem)
            // The listener that calls this is set in onAttachedToRecyclerView, which assigns
            // recyclerView first.
            recyclerView!!.smoothScrollToPosition(selectedItem)
            return true
        }
        // Otherwise, return false.
        return false
    }

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        // Subclasses that override this need to call super to keep the selection highlight.
        viewHolder.itemView.isSelected = selectedItem == position
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    open fun setSelected(position: Int) {

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {

        init {
            itemView.setOnClickListener { v: View? ->
                notifyItemChanged(selectedItem)
                // The clicked item becomes the selection, so key navigation continues from it.
                selectedItem = layoutPosition
                notifyItemChanged(selectedItem)
            }
        }

    }

    companion object {

        fun isConfirmButton(event: KeyEvent): Boolean {
            return (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_BUTTON_A)
        }

    }

}
