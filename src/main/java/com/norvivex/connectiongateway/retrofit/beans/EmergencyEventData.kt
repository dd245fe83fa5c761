/*
 * Models one emergency event that Gson reads from and writes to JSON, binding each property to a
 * snake_case key. It holds the raising user, the type, the GPS fix and accuracy, the time, a
 * description and an optional indoor position. Identity rests on id. The started flag sits outside
 * the constructor, so copy and toString ignore it, but the custom equals still weighs it.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date

data class EmergencyEventData(
        @SerializedName("id") var id: Long = 0,
        @SerializedName("created_at") val CreatedAt: Date? = null,
        @SerializedName("updated_at") val UpdatedAt: Date? = null,
        @SerializedName("user_id") val userId: Int? = null,
        @SerializedName("server_id") val serverId: Int? = null,
        @SerializedName("type") val type: EmergencyEventType = EmergencyEventType.SOS,
        @SerializedName("gps") val gps: Gps = Gps(),
        @SerializedName("sat_count") val satCount: Int = 0,
        @SerializedName("accuracy") val accuracy: Float = 0f,
        @SerializedName("time") val date: Date = Date(),
        @SerializedName("description") val description: String = "",
        @SerializedName("active") val active: Boolean? = null,

        @SerializedName("location_id") val indoorLocationId: Long? = null,
        @SerializedName("level_id") val indoorLevelId: Long? = null,
        @SerializedName("x") val indoorX: Double? = null,
        @SerializedName("indoor_position") val indoor_position: IndoorPosition.Content? = null,
        @SerializedName("y") val indoorY: Double? = null
) {
    /**
     * A null type falls back to SOS.
     */
    constructor(type: EmergencyEventType?) : this(type = type ?: EmergencyEventType.SOS)

    @Expose(deserialize = false, serialize = false)
    var started: Boolean? = null

    /**
     * Cuts the Long id to Int. Events that equals treats as equal share an id, so they get the
     * same hash.
     */
    override fun hashCode(): Int {
        return id.toInt()
    }

    /**
     * Two events are equal when they have the same id and started matches, or is true on one side
     * and null on the other. True against false, or null against false, counts as unequal.
     */
    override fun equals(other: Any?): Boolean {
        return (other is EmergencyEventData) && id == other.id &&
                (started == other.started ||
                        (started == true && other.started == null) ||
                        (started == null && other.started == true))
    }

    // Orders events by time, newest first
    class TimeComparator : Comparator<EmergencyEventData?> {
        /**
         * A null event counts as time 0 and sorts last. For times 200 and 100 the result is
         * positive, so 200 comes first.
         */
        override fun compare(o1: EmergencyEventData?, o2: EmergencyEventData?): Int {
            return (o2?.date?.time ?: 0L).compareTo(o1?.date?.time ?: 0L)
        }
    }

    /**
     * Missing lat or lon defaults to 0.0.
     */
    data class Gps(
            @SerializedName("lat") val lat: Double = 0.0,
            @SerializedName("lon") val lon: Double = 0.0,
    )
}
