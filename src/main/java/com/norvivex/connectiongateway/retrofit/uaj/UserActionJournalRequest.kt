/*
 * Request body for createEntry, nesting one journal item under "user_journal".
 */
package com.norvivex.connectiongateway.retrofit.uaj

import com.google.gson.annotations.SerializedName

data class UserActionJournalRequest(
    @SerializedName("user_journal")
    var item: UserActionJournalItem
)
