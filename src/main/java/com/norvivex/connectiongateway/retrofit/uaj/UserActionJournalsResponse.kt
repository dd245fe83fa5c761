/*
 * Gson-mapped reply to list calls: entries under "user_journals", plus a message and success flag,
 * each null when absent.
 */
package com.norvivex.connectiongateway.retrofit.uaj

import com.google.gson.annotations.SerializedName

data class UserActionJournalsResponse(
    @SerializedName("user_journals")
    var items: List<UserActionJournalItem>? = null,

    @SerializedName("message")
    var message: String? = null,

    @SerializedName("success")
    var success: Boolean? = null
)
