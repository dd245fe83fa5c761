/*
 * Shows a list of action shortcuts in a RecyclerView, and the adapter is itself that list through
 * delegation to a mutable list. getItemViewType maps each item to a ShortcutType ordinal, and
 * onCreateViewHolder and onBindViewHolder branch on that same ordinal. Basic items inflate a fixed
 * layout and run their action on click. Extended items build their own view into a FrameLayout on
 * every bind. The touch listeners read dragModeEnabled when a touch happens, so toggling it takes
 * effect without a rebind.
 */
package com.norvivex.flex.features.my_norvivex.shortcuts_viewer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.features.my_norvivex.model.ActionShortcut
import com.norvivex.flex.features.my_norvivex.model.BasicActionShortcut
import com.norvivex.flex.features.my_norvivex.model.ExtendedActionShortcut
import com.norvivex.flex.features.my_norvivex.shortcuts_viewer.ShortcutsPM

/**
 * List changes made through the delegated MutableList methods do not notify RecyclerView, so
 * callers must call the notify methods themselves.
 */
class ShortcutsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        MutableList<ActionShortcut> by mutableListOf() {

    var dragModeEnabled = false

    /**
     * Any view type other than the Basic ordinal gets an empty FrameLayout that bindExtended fills
     * later.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == ShortcutsPM.ShortcutType.Basic.ordinal)
            BasicHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.element_shortcuts_simple_item, parent, false)
            )
        else
            ExtendedHolder(FrameLayout(parent.context))

    override fun getItemCount() = size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == ShortcutsPM.ShortcutType.Basic.ordinal)
            bindBasic(holder as BasicHolder, position)
        else
            bindExtended(holder as ExtendedHolder, position)
    }

    private fun bindBasic(holder: BasicHolder, position: Int) {
        // The cast relies on getItemViewType having classified this position as Basic, and it
        // throws if the item changed type without a notify.
        this[position].let { it as BasicActionShortcut}.also { basicShortcut ->
            holder.iconView.setImageResource(basicShortcut.iconRes)
            // A titleRes of zero or less means no title, so the label is cleared rather than
            // keeping text from a recycled item.
            holder.titleView.text = if (basicShortcut.titleRes > 0) holder.itemView.context?.getText(
                    basicShortcut.titleRes
            ) else ""

            val clickCatcher = holder.clickCatcher

            // While dragging, touches are consumed so the shortcut action is not triggered
            clickCatcher.setOnTouchListener { _, _ -> dragModeEnabled }
            // This fires only when the touch listener returned false, that is, outside drag mode.
            clickCatcher.setOnClickListener {
                holder.itemView.context?.let {
                    basicShortcut.action(it)
                }
            }
        }
    }

    private fun bindExtended(holder: ExtendedHolder, position: Int) {
        this[position].let { it as ExtendedActionShortcut}.also { extendedShortcut ->
            with(holder.anchor) {
                isClickable = false

                // Recycled holders still contain the previous item's views, which must be removed
                // before the new ones are added.
                removeAllViews()

                with(holder.itemView.context) {
                    addView(extendedShortcut.build(this))

                    // Overlay that swallows touches on the built view while dragging
                    addView(
                            View(this).apply {
                                layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)

                                setOnTouchListener { _, _ -> dragModeEnabled }
                            }
                    )
                }
            }
        }
    }

    /**
     * An ExtendedActionShortcut gives Extended's ordinal, and every other ActionShortcut gives
     * Basic's.
     */
    override fun getItemViewType(position: Int) = (if (this[position] is ExtendedActionShortcut)
        ShortcutsPM.ShortcutType.Extended
    else ShortcutsPM.ShortcutType.Basic).ordinal

    inner class BasicHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.tv_shortcut_label)
        val iconView: ImageView = view.findViewById(R.id.iv_shortcut_icon)
        val clickCatcher: ConstraintLayout = view.findViewById(R.id.shortcutSimplRootLayout)
    }

    inner class ExtendedHolder(val anchor: ViewGroup) : RecyclerView.ViewHolder(anchor)
}
