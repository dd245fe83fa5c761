/*
 * Holds one guard tour as Gson reads it from the server, where the route line and the checkpoints
 * arrive as JSON strings nested inside the tour object (lineSource and pointSource). The nested
 * Deserializer first parses the outer object, then parses those two strings into geoLine and
 * geoPoints. Those parsed fields are filled only when this deserializer is used. A tour's identity
 * rests on id alone, and the Comparator sorts tours by that same id.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import java.lang.reflect.Type
import java.util.Date

data class GuardTour(
        @SerializedName("id")
        var id: Int = 0,
        @SerializedName("CreatedAt")
        var createdAt: Date? = null,
        @SerializedName("UpdatedAt")
        var updatedAt: Date? = null,
        @SerializedName("user_id")
        var userId: Int = 0,
        @SerializedName("server_id")
        var serverId: Int = 0,
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("description")
        var description: String? = null,
        @SerializedName("mode")
        var mode: GuardMode? = null,
        @SerializedName("accuracy")
        var accuracy: Int = 0,
        @SerializedName("line")
        var lineSource: String? = null,
        @SerializedName("points")
        var pointSource: String? = null,
        @SerializedName("started")
        var started: Boolean = false,
        @Expose
        var geoLine: Line?,
        @Expose
        var geoPoints: MutableList<Point>?) {
    /**
     * Only id is compared, so a copy of a tour with changed name, mode or points still equals the
     * older copy.
     */
    override fun equals(other: Any?): Boolean{
        return other != null && other is GuardTour && (this.id == other.id)
    }

    /**
     * Returning id keeps the hash consistent with equals, which also looks at id alone.
     */
    override fun hashCode(): Int { return this.id }

    /**
     * The raw lineSource and pointSource strings are left out; only their parsed forms geoLine and
     * geoPoints are printed.
     */
    override fun toString(): String {
        return "GuardTour(id=$id, createdAt=$createdAt, updatedAt=$updatedAt, userId=$userId, serverId=$serverId, name=$name, description=$description, mode=$mode, accuracy=$accuracy, started=$started, geoLine=$geoLine, geoPoints=$geoPoints)"
    }

    class Deserializer : JsonDeserializer<GuardTour> {
        /**
         * This Gson has no GuardTour adapter registered, so the fromJson call below reads fields
         * directly rather than coming back into deserialize.
         */
        val gson: Gson = GsonBuilder().setDateFormat(RetrofitServiceFactory.RFC_3339_DATE_FORMAT).create()

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): GuardTour {
            val result: GuardTour = this.gson.fromJson(json, GuardTour::class.java)

            // The line and the points arrive as JSON strings nested inside the tour
            result.geoLine = this.gson.fromJson(result.lineSource, Line::class.java)

            // The TypeToken keeps the Point element type, which a plain ArrayList class literal
            // would lose to erasure.
            val type: Type = object : TypeToken<ArrayList<Point>>() {}.type
            // If pointSource is null, Gson returns null here, so geoPoints is null; geoLine
            // behaves the same way for a null lineSource.
            result.geoPoints = this.gson.fromJson(result.pointSource, type)

            return result
        }
    }

    // Orders tours by descending id; a missing tour counts as id 0
    class Comparator : java.util.Comparator<GuardTour> {
        override fun compare(o1: GuardTour?, o2: GuardTour?): Int {
            // For ids 3 and 7 this returns 7 - 3 = 4, so the tour with id 7 sorts before the one
            // with id 3.
            return (o2?.id ?: 0) - (o1?.id ?: 0)
        }
    }
}
