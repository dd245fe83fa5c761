/*
 * Holds one journal entry that Gson maps from JSON: its id, notes, author, creation time as a
 * string and a list of changes.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * Every field except _id is nullable.
 */
data class Journal(
        @SerializedName("id")
        var _id: Int,
        @SerializedName("notes")
        var _notes: String?,
        @SerializedName("user")
        var user: JournalUser?,
        @SerializedName("created_on")
        var created_on: String?,
        @SerializedName("details")
        var _details: List<JournalDetail>?
)
