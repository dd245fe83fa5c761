/*
 * Shows the enabled action shortcuts as a selectable list and reports each selection change back
 * to the feature. On bind it subscribes to the feature's enabled-shortcut stream, empties the
 * adapter first, appends each emitted shortcut, and hands the adapter to the view only when the
 * stream ends. Item clicks go to onItemTouch, which sets the shortcut's shortlisted flag and
 * position and publishes the shortcut on the holder's marker subject. A single position counter,
 * seeded from the feature's shortcutsInGridCount, is shared by all selections.
 */
package com.norvivex.flex.features.my_norvivex.shortcuts_selector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature
import com.norvivex.flex.features.my_norvivex.ShortcutsBasePM
import com.norvivex.flex.features.my_norvivex.model.ActionShortcut
import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.android.schedulers.AndroidSchedulers

class ShortcutsSelectorPM :
    ShortcutsBasePM<IShortcutsSelectorView, MyNorvivexFeature>(MyNorvivexFeature::class.java) {

    /**
     * Next position to hand out. It is seeded in init and raised by one on each selection in
     * onItemTouch.
     */
    var curSelectionPosition: Int = 0

    val selectorAdapter = SelectorAdapter()

    init {
        feature.use { curSelectionPosition = it.shortcutsPm.shortcutsInGridCount }
    }

    override fun bindView(view: IShortcutsSelectorView) {
        feature.use { feature ->
            disposer = (
                feature.shortcutsHolder.enabledShortcuts
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { clearAdapter() }
                    .doOnTerminate { view.initView(selectorAdapter) }
                    .subscribe(::addShortcutToAdapter, { CrashSilentHandler(it) })
            )
        }
    }

    fun clearAdapter() {
        selectorAdapter.clear()
    }

    fun addShortcutToAdapter(shortcut: ActionShortcut) {
        selectorAdapter.add(shortcut)
        // The item was just appended, so lastIndex is its adapter position and only that row is
        // announced as inserted.
        selectorAdapter.notifyItemInserted(selectorAdapter.lastIndex)
    }

    private fun updateAdapter(shortcuts: Collection<ActionShortcut>) {
        selectorAdapter.clear()
        selectorAdapter.addAll(shortcuts.filter { it.enabled })
        selectorAdapter.notifyDataSetChanged()
    }

    /**
     * Example: with shortcutsInGridCount 4, the first selection gets position 4 and the second
     * gets 5. A deselection does not lower the counter, so the next selection gets 6.
     */
    fun onItemTouch(adapterPos: Int, selected: Boolean) {
        val shortcut = selectorAdapter[adapterPos]
        shortcut.shortlisted = selected

        // Newly selected shortcuts take the next grid position, deselected ones get -1
        shortcut.position = if (selected) curSelectionPosition++ else -1
        // Publishing the changed shortcut lets subscribers of markerSubj see its new flag and
        // position.
        feature.use { feature ->
            feature.shortcutsHolder.markerSubj.onNext(shortcut)
        }
    }

    inner class SelectorAdapter : RecyclerView.Adapter<SelectorAdapter.Holder>(),
        MutableList<ActionShortcut> by arrayListOf() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.element_shortcuts_selector_item, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int = size

        override fun onBindViewHolder(holder: Holder, pos: Int) {

            val shortcut = get(pos)

            if (shortcut.iconRes > 0) {
                holder.iconView.setImageResource(shortcut.iconRes)
            }

            holder.labelView.text =
                if (shortcut.titleRes > 0) holder.itemView.context?.getString(shortcut.titleRes) else ""

            // The selected state is restored from the model because recycled item views keep their
            // earlier state.
            holder.itemView.isSelected = this[pos].shortlisted

            holder.itemView.setOnClickListener {
                // The view is toggled first and its new state is then passed on, so the highlight
                // and the shortcut's shortlisted flag match.
                holder.itemView.isSelected = !holder.itemView.isSelected
                onItemTouch(pos, holder.itemView.isSelected)
            }

        }


        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * The !! makes holder creation throw if the inflated layout lacks either view.
             */
            val iconView: ImageView = itemView.findViewById<ImageView>(R.id.selectorItemIcon)!!
            val labelView: TextView = itemView.findViewById<TextView>(R.id.selectorItemLabel)!!

        }
    }

    companion object {

        const val COLUMNS_PORTRAIT = 3
        const val COLUMNS_LANDSCAPE = 5

    }
}
