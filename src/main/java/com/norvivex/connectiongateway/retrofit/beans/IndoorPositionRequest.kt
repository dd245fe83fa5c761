package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * The beacons heard now: beacon code to signal level.
 */
data class IndoorPositionRequest(
    @SerializedName("beacons")
    var beacons: Map<String, Double>
)
