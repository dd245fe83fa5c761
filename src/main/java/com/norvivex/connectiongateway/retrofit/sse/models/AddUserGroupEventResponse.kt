/*
 * Gson model for a group event, mapping the JSON group id, name and member user ids.
 */
package com.norvivex.connectiongateway.retrofit.sse.models

import com.google.gson.annotations.SerializedName

data class AddUserGroupEventResponse(
    @SerializedName("group_id")
    var id: Int,

    @SerializedName("group_name")
    var name: String,

    @SerializedName("user_ids")
    var users: List<Int>
)
