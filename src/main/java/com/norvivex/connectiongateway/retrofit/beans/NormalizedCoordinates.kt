/*
 * Gson maps this x/y point to JSON keys x, y and max_deviation, which defaults to null.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class NormalizedCoordinates (

    @SerializedName("x")
    var x: Double,
    @SerializedName("y")
    var y: Double,
    @SerializedName("max_deviation")
    var maxDeviation: Double? = null
)
