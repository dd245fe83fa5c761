/*
 * Lets a presenter drive the shortcuts screen: its adapter, its rearrange, drag and empty-pane
 * states, and opening the item selector.
 */
package com.norvivex.flex.features.my_norvivex.shortcuts_viewer

import androidx.recyclerview.widget.RecyclerView

interface IShortcutsView
{
    fun setAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>)
    fun setRearrangeBtnState(enabled: Boolean)
    fun setDragState(enabled: Boolean)
    fun setEmptyListPaneState(visible: Boolean)
    fun showItemsSelector()
}
