/*
 * Carries x, y and an optional max_deviation under the same JSON keys as NormalizedCoordinates.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class PixelCoordinates (

    @SerializedName("x")
    var x: Double,
    @SerializedName("y")
    var y: Double,
    @SerializedName("max_deviation")
    var maxDeviation: Double? = null
)
