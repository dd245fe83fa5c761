/*
 * Holds one page of issues; total_count, offset and limit place that page within the full result.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class IssuesResponse(
    @SerializedName("issues")
    var issues: List<IssueRest>,
    @SerializedName("total_count")
    var total_count: Int,
    @SerializedName("offset")
    var offset: Int,
    @SerializedName("limit")
    var limit: Int
)
