package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * One training point: the beacons heard at a point of a level, in pixel or GPS coordinates.
 */
data class PositionBeaconMeasure(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("server_id")
    var serverId: Int? = null,
    @SerializedName("created_at")
    var createdAt: String? = null,
    @SerializedName("level_id")
    var levelId: Int,
    @SerializedName("user_id")
    var userId: Int? = null,
    @SerializedName("timestamp")
    var timestamp: String,
    @SerializedName("pixel_coordinates")
    var pixelCoordinates: PixelCoordinates? = null,
    @SerializedName("gps_coordinates")
    var gpsCoordinates: GPSCoordinates? = null,
    @SerializedName("beacon_reports")
    var beaconReports: List<BeaconReport> = emptyList()
)
