/*
 * Gson reads "coordinates" as a three-level nested array of Doubles.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class GeoJsonPolygon (
    @SerializedName("coordinates")
    var coordinates: Array<Array<Array<Double>>>
)
