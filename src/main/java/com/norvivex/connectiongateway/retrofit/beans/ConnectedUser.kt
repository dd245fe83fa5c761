/*
 * Describes a connected user by id, server id, service name and role names; id defaults to 0 and
 * roles to an empty list.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class ConnectedUser (
    @SerializedName("id")
     var id: Long = 0,

    @SerializedName("server_id")
     val serverId: Long? = null,

    @SerializedName("service_name")
     val serviceName: String? = null,

    @SerializedName("roles")
     val roles: List<String> = listOf()
)
