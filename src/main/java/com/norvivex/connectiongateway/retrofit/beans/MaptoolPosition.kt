package com.norvivex.connectiongateway.retrofit.beans

import android.location.Location
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Values are read once here, so later changes to the Location are not reflected.
 */
class MaptoolPosition(location: Location) {

    // A POSITION was reported consisting of these fields:
    //      Latitude
    //      Longitude
    //      Number of GPS satellites used in solution
    //      Accuracy in meters
    //      Speed in meters per second
    //      Altitude in meters
    //      Heading or bearing in degrees
    //      Timestamp of report

    @SerializedName("position")
    var position: Position

    data class Position (
        @SerializedName("lat")
        internal var lat: Double,
        @SerializedName("lon")
        internal var lon: Double,
        @SerializedName("sat_count")
        internal var satCount: Int?,
        @SerializedName("accuracy")
        internal var accuracy: Double,
        @SerializedName("speed")
        internal var speed: Double,
        @SerializedName("altitude")
        internal var altitude: Double,
        @SerializedName("heading")
        internal var heading: Double,
        @SerializedName("timestamp")
        internal var timestamp: Date
    )

    /**
     * The timestamp is the time this object is built, not the fix time held by the location.
     */
    init {
        /**
         * Bundle.getInt returns 0 for a missing key, so satCount is null only when the location
         * carries no extras at all.
         */
        position = Position(location.latitude,
                location.longitude,
                location.extras?.getInt("satellites_fix"),
                location.accuracy.toDouble(),
                location.speed.toDouble(),
                location.altitude,
                location.bearing.toDouble(),
                Date()
        )
    }

    override fun toString(): String {
        return "MaptoolPosition{" +
                "position=" + position +
                '}'
    }
}
