package com.norvivex.connectiongateway.retrofit.sse.models

import com.google.gson.annotations.SerializedName

/**
 * Fields map from the group_id and user_id JSON keys.
 */
data class RemoveUserGroupEventResponse(
    @SerializedName("group_id")
    var id: Int,
    @SerializedName("user_id")
    var userId: Int
)
