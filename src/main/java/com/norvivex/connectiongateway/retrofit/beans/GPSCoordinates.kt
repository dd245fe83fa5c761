/*
 * Gson binds the JSON keys "lat" and "lon" to two Double fields.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class GPSCoordinates (
    @SerializedName("lat")
    var lat: Double,
    @SerializedName("lon")
    var lon: Double
)
