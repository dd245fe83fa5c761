/*
 * Models one beacon signal reading for Gson, linking a beacon code and type to the position
 * measure it belongs to.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so keys missing from the JSON leave it null.
 */
data class BeaconReport (
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("server_id")
    var serverId: Int? = null,

    @SerializedName("created_at")
    var createdAt: String? = null,

    @SerializedName("position_beacon_measure_id")
    var positionBeaconMeasureId: Int? = null,

    @SerializedName("beacon_code")
    var beaconCode: String? = null,

    @SerializedName("signal")
    var signal: Float? = null,

    @SerializedName("beacon_type")
    var beaconType: String? = null
)
