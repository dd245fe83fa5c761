package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A user's last reported GPS position (GET /api/positions/last, SSE pos_post). timePassed is the
 * age of the report in milliseconds.
 */
data class Position(
    @SerializedName("id")
    var id: Int = 0,
    @SerializedName("timestamp")
    var timestamp: Date? = null,
    @SerializedName("time_passed")
    var timePassed: Long = 0L,
    @SerializedName("user_id")
    var userId: Int = 0,
    @SerializedName("server_id")
    var serverId: Int = 0,
    @SerializedName("lat")
    var lat: Double = 0.0,
    @SerializedName("lon")
    var lon: Double = 0.0,
    @SerializedName("sat_count")
    var satCount: Int = 0,
    @SerializedName("accuracy")
    var accuracy: Double = 0.0,
    @SerializedName("speed")
    var speed: Double = 0.0,
    @SerializedName("altitude")
    var altitude: Double = 0.0,
    @SerializedName("heading")
    var heading: Double = 0.0
)
