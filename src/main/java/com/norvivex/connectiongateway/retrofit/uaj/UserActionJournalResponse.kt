/*
 * Gson-mapped reply to a single-entry call: the entry under "user_journal", plus a message and
 * success flag, each null when absent.
 */
package com.norvivex.connectiongateway.retrofit.uaj

import com.google.gson.annotations.SerializedName

data class UserActionJournalResponse(
    @SerializedName("user_journal")
    var item: UserActionJournalItem? = null,

    @SerializedName("message")
    var message: String? = null,

    @SerializedName("success")
    var success: Boolean? = null

)
