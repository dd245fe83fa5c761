/*
 * A user group read from JSON as an id and a non-null name.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class UserGroupResponse(
    @SerializedName("id")
    var id: Int,
    @SerializedName("name")
    var name: String)
