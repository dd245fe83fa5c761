/*
 * Models a map waypoint whose line and point list travel as JSON text embedded inside string
 * fields of the outer JSON object. Deserializer first maps the outer object by reflection, then
 * decodes lineSource and pointSource into lineRes and pointsRes. Serializer does the reverse,
 * writing lineRes and pointsRes back into those string fields before building the tree, so the
 * parsed fields must hold the current data at that point. Both adapters use a private Gson with an
 * RFC 3339 date format and no adapters registered, so neither calls back into itself. The nested
 * data classes describe line styles, coordinates and point icons, with default values.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import com.norvivex.flex.utils.Utils
import java.lang.reflect.Type

/**
 * lineSource and pointSource hold the raw embedded JSON text, while lineRes and pointsRes hold the
 * parsed forms; the two pairs only agree after one of the adapters has run.
 */
data class Waypoint(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("CreatedAt") val createdAt: String? = null,
        @SerializedName("UpdatedAt") val updatedAt: String? = null,
        @SerializedName("line") var lineSource: String? = null,
        @Expose var lineRes: WaypointLine? = WaypointLine(),
        @SerializedName("points") var pointSource: String = "",
        @Expose var pointsRes: List<PointElement>? = null,
        @SerializedName("server_id") val serverId: Int? = null
) {

    /**
     * Builds a one-point waypoint: the line is named title and has no coordinates, and the single
     * point uses title as both name and label, with color turned into a hex string for the SVG
     * fill and the point style. pointSource stays empty and lineSource stays null until Serializer
     * rewrites them from the parsed fields.
     */
    constructor(title: String,
                description: String,
                color: Int,
                geoPoint: LatLng) :
            this(
                    lineRes = WaypointLine(title),
                    pointsRes = arrayListOf(
                            PointElement(
                                    pointName = title,
                                    pointLatLng = geoPoint,
                                    pointLabel = title,
                                    pointDetail = description,
                                    pointIcon = PointIcon(
                                            color = color,
                                            html = String.format(
                                                    "<svg width=\"24\" height=\"24\"><path d=\"M12 2C8.13 2 5 5.13 5 9c0 5.25 7 13 7 13s7-7.75 7-13c0-3.87-3.13-7-7-7zm0 9.5c-1.38 0-2.5-1.12-2.5-2.5s1.12-2.5 2.5-2.5 2.5 1.12 2.5 2.5-1.12 2.5-2.5 2.5z\" fill=\"%s\"/></svg>",
                                                    Utils.toHexaString(color))
                                    ),
                                    pointStyle = PointStyle(
                                            color = Utils.toHexaString(color)
                                    )
                            )
                    ),
                    serverId = null
            )

    /**
     * Line and points arrive as embedded JSON strings and are parsed into [lineRes] and [pointsRes].
     */
    class Deserializer : JsonDeserializer<Waypoint> {
        // This instance has no Waypoint adapter registered, so fromJson below maps fields by
        // reflection instead of re-entering deserialize.
        private val gson: Gson = GsonBuilder()
                .setDateFormat(RetrofitServiceFactory.RFC_3339_DATE_FORMAT)
                .create()

        // Malformed embedded text makes Gson throw JsonSyntaxException, a subclass of
        // JsonParseException, which propagates to the caller.
        @Throws(JsonParseException::class)
        override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
        ): Waypoint {
            // This pass fills the scalar fields and the two raw strings; the parsed fields are
            // replaced on the next lines.
            val waypoint = gson.fromJson(json, Waypoint::class.java)
            // A missing "line" leaves lineSource null, and Gson returns null for null input, so
            // lineRes becomes null rather than the default WaypointLine.
            waypoint.lineRes =
                    gson.fromJson(waypoint.lineSource, WaypointLine::class.java)
            // The anonymous TypeToken subclass keeps the generic element type at runtime; with a
            // plain List class Gson would build map objects instead of PointElement.
            val token = object : TypeToken<ArrayList<PointElement>>() {}
            // When "points" is absent, pointSource keeps its default empty string, and Gson
            // returns null for empty input, so pointsRes ends up null.
            waypoint.pointsRes =
                    gson.fromJson(waypoint.pointSource, token.type)
            return waypoint
        }
    }

    /**
     * Writes [lineRes] and [pointsRes] back into their embedded JSON string fields before serializing.
     */
    class Serializer : JsonSerializer<Waypoint> {
        private val gson = GsonBuilder()
                .setDateFormat(RetrofitServiceFactory.RFC_3339_DATE_FORMAT)
                .create()

        /**
         * This mutates the caller's object: its two string fields are overwritten as a side effect
         * of serializing.
         */
        override fun serialize(src: Waypoint?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
            // A null src skips the rewrite; a null lineRes is written as the four-character text
            // null, not left as a null field.
            src?.apply {
                lineSource = gson.toJson(lineRes)
                pointSource = gson.toJson(pointsRes)
            }
            // Reflection on the private Gson produces the output, so lineSource and pointSource go
            // out under "line" and "points" as JSON strings.
            return gson.toJsonTree(src, typeOfSrc)
        }
    }

    /**
     * By default the line has an empty name, no coordinates and a default Style.
     */
    data class WaypointLine(
            @SerializedName("name") val name: String = "",
            @SerializedName("latlngs") val latlngs: List<LatLng> = emptyList(),
            @SerializedName("style") val style: Style = Style()
    )

    data class Style(
            @SerializedName("stroke") val stroke: Boolean = false,
            @SerializedName("color") val color: String = "",
            @SerializedName("weight") val weight: Double = 0.0,
            @SerializedName("opacity") val opacity: Double = 0.0,
            @SerializedName("fill") val fill: Boolean = false,
            @SerializedName("fillColor") val fillColor: String = "",
            @SerializedName("fillOpacity") val fillOpacity: Double = 0.0,
            @SerializedName("dashArray") val dashArray: String = "",
            @SerializedName("lineCap") val lineCap: String = "",
            @SerializedName("lineJoin") val lineJoin: String = "",
            @SerializedName("clickable") val clickable: Boolean = false,
            @SerializedName("pointerEvents") val pointerEvents: String = "",
            @SerializedName("className") val className: String = ""
    )

    /**
     * Both coordinates default to 0.0, so a point parsed without "pointLatLng" or built with no
     * argument sits at latitude 0, longitude 0.
     */
    data class LatLng(
            @SerializedName("lat") val lat: Double = 0.0,
            @SerializedName("lng") val lng: Double = 0.0
    )

    /**
     * Only pointNum, pointName, pointLabel and pointDetail default to null; the nested icon and
     * style objects are always present.
     */
    data class PointElement(
            @SerializedName("pointNum") val pointNum: Int? = null,
            @SerializedName("pointName") val pointName: String? = null,
            @SerializedName("pointLatLng") val pointLatLng: LatLng = LatLng(),
            @SerializedName("pointLabel") val pointLabel: String? = null,
            @SerializedName("pointDetail") val pointDetail: String? = null,
            @SerializedName("pointFill") val pointFill: String = "#550000",
            @SerializedName("pointIcon") val pointIcon: PointIcon = PointIcon(),
            @SerializedName("pointStyle") val pointStyle: PointStyle = PointStyle(),
            @SerializedName("pointCircleRadius") val pointCircleRadius: Double = 0.0,
            @SerializedName("pointCircleStyle") val pointCircleStyle: PointCircleStyle = PointCircleStyle()
    )

    /**
     * The default html is built from the color parameter, which Kotlin evaluates first, so
     * PointIcon(color = c) gets an SVG whose fill is the hex form of c.
     */
    data class PointIcon(
            @SerializedName("iconSize") val iconSize: IconSize = IconSize(),
            @SerializedName("iconAnchor") val iconAnchor: IconAnchor = IconAnchor(),
            @SerializedName("popupAnchor") val popupAnchor: PopupAnchor? = null,
            @SerializedName("className") val className: String? = null,
            @Expose(deserialize = false) val color: Int = 0xFFFF0000.toInt(),
            @SerializedName("html") val html: String =
                    String.format(
                            "<svg width=\"24\" height=\"24\"><path d=\"M12 2C8.13 2 5 5.13 5 9c0 5.25 7 13 7 13s7-7.75 7-13c0-3.87-3.13-7-7-7zm0 9.5c-1.38 0-2.5-1.12-2.5-2.5s1.12-2.5 2.5-2.5 2.5 1.12 2.5 2.5-1.12 2.5-2.5 2.5z\" fill=\"%s\"/></svg>",
                            Utils.toHexaString(color)
                    )
    )

    /**
     * The 12.0 defaults are half of the default 24 by 24 IconSize, which puts the anchor at the
     * icon centre.
     */
    data class IconAnchor(
            @SerializedName("x") val x: Double = 12.0,
            @SerializedName("y") val y: Double = 12.0
    )

    data class PopupAnchor(
            @SerializedName("x") val x: Double = 0.0,
            @SerializedName("y") val y: Double = 0.0
    )

    data class IconSize(
            @SerializedName("x") val x: Double = 24.0,
            @SerializedName("y") val y: Double = 24.0
    )

    /**
     * Defaults give a filled point, white fill at full opacity, with no stroke.
     */
    data class PointStyle(
            @SerializedName("stroke") val stroke: Boolean = false,
            @SerializedName("color") val color: String = "#ff0000",
            @SerializedName("weight") val weight: Double = 0.0,
            @SerializedName("opacity") val opacity: Double = 0.0,
            @SerializedName("fill") val fill: Boolean = true,
            @SerializedName("fillColor") val fillColor: String = "#ffffff",
            @SerializedName("fillOpacity") val fillOpacity: Double = 1.0,
            @SerializedName("dashArray") val dashArray: String? = null,
            @SerializedName("lineCap") val lineCap: String? = null,
            @SerializedName("lineJoin") val lineJoin: String? = null,
            @SerializedName("clickable") val clickable: Boolean = false,
            @SerializedName("pointerEvents") val pointerEvents: String? = null,
            @SerializedName("className") val className: String = ""
    )

    /**
     * Defaults give a stroked circle outline at weight 1.0 and opacity 0.8, dashed with the
     * pattern "3,3", and no fill.
     */
    data class PointCircleStyle(
            @SerializedName("stroke") val stroke: Boolean = true,
            @SerializedName("color") val color: String = "#090",
            @SerializedName("weight") val weight: Double = 1.0,
            @SerializedName("opacity") val opacity: Double = 0.8,
            @SerializedName("fill") val fill: Boolean = false,
            @SerializedName("fillColor") val fillColor: String = "#0F0",
            @SerializedName("fillOpacity") val fillOpacity: Double = 0.2,
            @SerializedName("dashArray") val dashArray: String = "3,3",
            @SerializedName("lineCap") val lineCap: String? = null,
            @SerializedName("lineJoin") val lineJoin: String? = null,
            @SerializedName("clickable") val clickable: Boolean = false,
            @SerializedName("pointerEvents") val pointerEvents: String? = null,
            @SerializedName("className") val className: String = ""
    )
}
