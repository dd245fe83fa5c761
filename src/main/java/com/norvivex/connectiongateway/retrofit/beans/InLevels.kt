package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * The answer of GET /api/indoor/levels: the floors of every indoor location.
 */
data class InLevels(
    @SerializedName("levels")
    var levels: List<Level>? = null
) {
    /**
     * width and height are the map image's size in pixels, widthMeters and heightMeters its size
     * on the ground.
     */
    data class Level(
        @SerializedName("id")
        var id: Int? = null,
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("floor")
        var floor: Int = 0,
        @SerializedName("z")
        var z: Double = 0.0,
        @SerializedName("width")
        var width: Int? = null,
        @SerializedName("height")
        var height: Int? = null,
        @SerializedName("width_meters")
        var widthMeters: Float? = null,
        @SerializedName("height_meters")
        var heightMeters: Float? = null,
        @SerializedName("location_id")
        var locationId: Int? = null,
        @SerializedName("map_image_file_id")
        var mapImageFileId: String? = null
    )
}
