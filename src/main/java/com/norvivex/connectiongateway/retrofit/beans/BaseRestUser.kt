/*
 * Gson model of a rest user. All constructor fields default to zero or empty.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * Minimum rest user information; roles are always "user"
 */
data class BaseRestUser (
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("password")
    val password: String = "",
    @SerializedName("server_id")
    val serverId: Int = 0
) {
    /**
     * Roles sits outside the constructor, so equals, copy and toString ignore it.
     */
    @SerializedName("roles")
    val roles: Array<String> = arrayOf("user")
}
