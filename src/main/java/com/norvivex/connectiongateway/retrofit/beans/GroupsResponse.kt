/*
 * Wraps the JSON "groups" array as a list of GroupResponse.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class GroupsResponse(
    @SerializedName("groups")
    var groups: List<GroupResponse>
)
