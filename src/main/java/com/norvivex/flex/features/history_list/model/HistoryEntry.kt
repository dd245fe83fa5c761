/*
 * Models one history-list entry, with Gson names mapping each field to JSON, and orders entries by
 * creation time so that the newest comes first.
 */
package com.norvivex.flex.features.history_list.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Every property is a var, so the generated equals and hashCode change if a field is changed while
 * the entry is held in a hash-based collection.
 */
data class HistoryEntry(
        @SerializedName("selected") var selected: Boolean,
        @SerializedName("type") var type: HistoryType,
        @SerializedName("drawable_res") var drawableRes: Int,
        @SerializedName("title") var title: String,
        @SerializedName("created_at") var createdAt: Date,
        @SerializedName("caller") var caller: HistoryUser,
        @SerializedName("receiver") var receiver: HistoryUser,
        @SerializedName("created_by") var createdByUserUID: String,
        @SerializedName("playable") var playable: HistoryPlayable?,
        @SerializedName("journal_id") var journalId: Int?
) : Comparable<HistoryEntry> {
    // Newest entries first
    override fun compareTo(other: HistoryEntry): Int {
        // Swapping the operands reverses ascending order. An entry created at 2000 ms compared
        // with one at 1000 ms returns -1, so sorting puts it first. Equal times return 0 even when
        // other fields differ.
        return other.createdAt.time.compareTo(createdAt.time)
    }
}
