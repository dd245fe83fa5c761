/*
 * Release record keyed by a Long id, with a nullable server id and service name.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class LwpUserRelease(
    @SerializedName("id")
    val id: Long,
    @SerializedName("server_id")
    val serverId: Int?,
    @SerializedName("service_name")
    val serviceName: String?,
)
