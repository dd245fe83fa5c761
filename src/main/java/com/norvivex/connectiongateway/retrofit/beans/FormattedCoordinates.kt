/*
 * Groups one point in three forms: normalized, GPS and pixel coordinates. Each is nullable and
 * mutable, so a response may fill any subset of them.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class FormattedCoordinates(
        @SerializedName("normalized_coordinates") var normalizedCoordinates: NormalizedCoordinates? = null,
        @SerializedName("gps_coordinates") var gpsCoordinates: GPSCoordinates? = null,
        @SerializedName("pixel_coordinates") var pixelCoordinates: PixelCoordinates? = null
)
