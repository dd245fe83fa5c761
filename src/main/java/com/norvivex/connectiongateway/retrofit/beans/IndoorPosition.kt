package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * The answer of resolve_position; content alone is also the data of the SSE event indoor_position.
 */
data class IndoorPosition(
    @SerializedName("content")
    var content: Content? = null
) {
    data class Content(
        @SerializedName("user_id")
        var userId: Int? = null,
        @SerializedName("level_id")
        var levelId: Int? = null,
        @SerializedName("location_id")
        var locationId: Int? = null,
        @SerializedName("pixel_coordinates")
        var pixelCoordinates: PixelCoordinates? = null,
        @SerializedName("gps_coordinates")
        var gpsCoordinates: GPSCoordinates? = null
    )
}
