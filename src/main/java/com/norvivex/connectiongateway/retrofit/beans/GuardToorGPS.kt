/*
 * Same "lat"/"lon" shape as GPSCoordinates, bound by Gson to two Doubles.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class GuardToorGPS (
        @SerializedName("lat")
        var lat: Double,
        @SerializedName("lon")
        var lon: Double
)
