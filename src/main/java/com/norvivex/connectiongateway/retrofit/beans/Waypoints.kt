/*
 * Gson-mapped response carrying a waypoint list that defaults to empty, plus optional message and
 * success.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Waypoints(
    @SerializedName("waypoints")
    val waypoints: List<Waypoint>  = emptyList(),
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("success")
    val success: Boolean? = null
)
