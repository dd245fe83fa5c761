/*
 * Describes a map point and how to draw it, bound to JSON keys by Gson through explicit
 * SerializedName names. A Point holds its number, name, location and text, plus optional icon,
 * style and circle-style objects whose types are declared inside it. Every constructor parameter
 * has a default, so Kotlin also emits a no-argument constructor and keys absent from the JSON keep
 * those defaults.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * visited and delay are constructor properties, so they feed the generated equals, hashCode and
 * copy, and changing either after creation changes how this Point compares with others.
 */
data class Point (
    @SerializedName("visited") var visited: Boolean = false,
    @SerializedName("delay") var delay: Long = 0,
    @SerializedName("pointNum") val pointNum: Int = 0,
    @SerializedName("pointName") val pointName: String? = null,
    @SerializedName("pointLatLng") val pointLatLng: PointLatLng? = null,
    @SerializedName("pointLabel") val pointLabel: String? = null,
    @SerializedName("pointDetail") val pointDetail: String? = null,
    @SerializedName("pointFill") val pointFill: String? = null,
    @SerializedName("pointIcon") val pointIcon: PointIcon? = null,
    @SerializedName("pointStyle") val pointStyle: PointStyle? = null,
    @SerializedName("pointCircleRadius") val pointCircleRadius: Double = 0.0,
    @SerializedName("pointCircleStyle") val pointCircleStyle: PointCircleStyle? = null
) {
    /**
     * Declared inner, so each instance holds a reference to its enclosing Point, as do the other
     * nested types below.
     */
    inner class PointLatLng {
        @SerializedName("lat") var lat: Double = 0.0
        @SerializedName("lng") var lng: Double = 0.0
    }

    /**
     * IconSize and IconAnchor share the same x/y shape but are distinct types, so one cannot stand
     * in for the other.
     */
    inner class IconSize {
        @SerializedName("x") var x: Double = 0.0
        @SerializedName("y") var y: Double = 0.0
    }

    inner class IconAnchor {
        @SerializedName("x") var x: Double = 0.0
        @SerializedName("y") var y: Double = 0.0
    }

    inner class PointIcon() {

        @SerializedName("className") var className: String? = null

        @SerializedName("html") var html: String? = null

        @SerializedName("iconSize") var iconSize: IconSize? = null

        @SerializedName("iconAnchor") var iconAnchor: IconAnchor? = null
    }

    inner class PointStyle() {
        @SerializedName("className") var className: String? = null

        @SerializedName("clickable") var clickable: Boolean = false

        @SerializedName("color") var color: String? = null

        @SerializedName("fill") var fill: Boolean = false

        @SerializedName("fillColor") var fillColor: String? = null

        @SerializedName("fillOpacity") var fillOpacity: Double = 0.0

        @SerializedName("opacity") var opacity: Double = 0.0

        @SerializedName("stroke") var stroke: Boolean = false

        @SerializedName("weight") var weight: Double = 0.0
    }

    /**
     * Carries the same fields as PointStyle plus dashArray.
     */
    inner class PointCircleStyle() {
        @SerializedName("className") var className: String? = null

        @SerializedName("clickable") var clickable: Boolean = false

        @SerializedName("color") var color: String? = null

        @SerializedName("dashArray") var dashArray: String? = null

        @SerializedName("fill") var fill: Boolean = false

        @SerializedName("fillColor") var fillColor: String? = null

        @SerializedName("fillOpacity") var fillOpacity: Double = 0.0

        @SerializedName("opacity") var opacity: Double = 0.0

        @SerializedName("stroke") var stroke: Boolean = false

        @SerializedName("weight") var weight: Double = 0.0
    }
}
