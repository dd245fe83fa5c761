package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * One task, as the EMC issue endpoints answer it.
 */
data class IssueResponse(
    @SerializedName("issue")
    var issue: IssueRest
)
