package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * The answer of GET /api/indoor/locations.
 */
data class InLocations(
    @SerializedName("locations")
    var locations: List<Location>? = null
) {
    /**
     * dmFileId names the location's map file (GET /actions/files); dmHome* is the map's home point.
     */
    data class Location(
        @SerializedName("id")
        var id: Int? = null,
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("dm_file_id")
        var dmFileId: String? = null,
        @SerializedName("dm_home_lat")
        var dmHomeLat: Double? = null,
        @SerializedName("dm_home_lon")
        var dmHomeLon: Double? = null,
        @SerializedName("dm_home_z")
        var dmHomeZ: Double? = null
    )
}
