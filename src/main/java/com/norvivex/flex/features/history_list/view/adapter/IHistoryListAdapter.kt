/*
 * Declares what a history list adapter must offer: a call-type selection, inserting entries under
 * a capacity limit, dismissing and restoring items, clearing items, and reading back deleted
 * entries.
 */
package com.norvivex.flex.features.history_list.view.adapter

import com.norvivex.flex.features.history_list.model.HistoryEntry

interface IHistoryListAdapter {
    enum class CallType {
        GROUP,
        INDIVIDUAL,
        MISSED
    }

    var callSwitchSelected: CallType
    val callTypeSelected: CallType
    fun insertItems(newItems: List<HistoryEntry>, maxHistoryCapacity: Int)
    fun onItemDismiss(position: Int)
    fun notifyItemChanged(item: HistoryEntry)
    fun notifyCurrentItemChanged()
    fun restoreItem()
    fun clearItems()
    fun getDeletedEntries(getAll: Boolean): List<HistoryEntry>
}
