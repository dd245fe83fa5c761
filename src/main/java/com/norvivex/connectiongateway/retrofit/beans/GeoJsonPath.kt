/*
 * Gson maps each of the thirteen JSON keys to the property of the same name. Booleans, Doubles and
 * Strings pass through unchanged.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields reflectively, so a missing key leaves null, 0.0 or false even though
 * every type here is non-null.
 */
data class GeoJsonPath(
    @SerializedName("stroke")
    var stroke: Boolean,
    @SerializedName("color")
    var color: String,
    @SerializedName("weight")
    var weight: Double,
    @SerializedName("opacity")
    var opacity: Double,
    @SerializedName("fill")
    var fill: Boolean,
    @SerializedName("fillColor")
    var fillColor: String,
    @SerializedName("fillOpacity")
    var fillOpacity: Double,
    @SerializedName("dashArray")
    var dashArray: String,
    @SerializedName("lineCap")
    var lineCap: String,
    @SerializedName("lineJoin")
    var lineJoin: String,
    @SerializedName("clickable")
    var clickable: Boolean,
    @SerializedName("pointerEvents")
    var pointerEvents: String,
    @SerializedName("className")
    var className: String
)
