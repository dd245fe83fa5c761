package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * The project a task belongs to, as a task names it.
 */
data class IssueProject(
    @SerializedName("id")
    var id: Int,
    @SerializedName("name")
    var name: String?
)
