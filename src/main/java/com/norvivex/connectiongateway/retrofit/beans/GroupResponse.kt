/*
 * Gson maps one group object, renaming "server_id" to serverId.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * users is nullable, so an absent "users" key leaves it null rather than empty.
 */
data class GroupResponse(
    @SerializedName("id")
    var id: Int,
    @SerializedName("server_id")
    var serverId: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("users")
    var users: List<UserGroupResponse>?
)
