/*
 * Gson model of a named polyline made of a list of latitude/longitude points, plus style options
 * for colours, fill, opacities and stroke weight.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default of null, so Kotlin also generates a no-argument constructor.
 */
data class Line(@SerializedName("name") val name: String? = null,
                @SerializedName("latlngs") val latlngs: ArrayList<Latlng>? = null,
                @SerializedName("style") val style: Style? = null) {

    /**
     * One vertex of the line, held as a pair of doubles.
     */
    inner class Latlng {
        @SerializedName("lat") var lat: Double = 0.toDouble()
        @SerializedName("lng") var lng: Double = 0.toDouble()

    }

    /**
     * Drawing options: the flags start false and the numbers start at 0.0 as declared.
     */
    inner class Style {
        @SerializedName("className") var className: String? = null
        @SerializedName("clickable") var clickable: Boolean = false
        @SerializedName("color") var color: String? = null
        @SerializedName("fill") var fill: Boolean = false
        @SerializedName("fillColor") var fillColor: String? = null
        @SerializedName("fillOpacity") var fillOpacity: Double = 0.toDouble()
        @SerializedName("opacity") var opacity: Double = 0.toDouble()
        @SerializedName("stroke") var stroke: Boolean = false
        @SerializedName("weight") var weight: Double = 0.toDouble()
    }
}
