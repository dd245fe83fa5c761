/*
 * Links a tour, through its id and name, to one of its checkpoints, through the point id and name,
 * with server and record ids and an optional event. equals and hashCode take all seven properties
 * in the same order. @Expose(serialize = false) marks event as read from JSON but never written
 * back, which takes effect only on a Gson built to honour Expose annotations.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GuardTourLite constructor(
        @Expose(serialize = false)
        var event: GuardToursEventsLite?,
        @SerializedName("id")
        val id: Int = 0,
        @SerializedName("server_id")
        val serverId: Int = 0,
        @SerializedName("guard_tour_id")
        val guardTourId: Int = 0,
        @SerializedName("guard_tour_name")
        val guardTourName: String,
        @SerializedName("point_id")
        val pointId: Int = 0,
        @SerializedName("point_name")
        val pointName: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GuardTourLite) return false

        // The event is compared with its own equals, so two records that differ only in their
        // event are unequal.
        if (event != other.event) return false
        if (id != other.id) return false
        if (serverId != other.serverId) return false
        if (guardTourId != other.guardTourId) return false
        if (guardTourName != other.guardTourName) return false
        if (pointId != other.pointId) return false
        if (pointName != other.pointName) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash starts at 0 for a null event and then folds in each field with factor 31. For
        // example, a null event and id 1 give 31 * 0 + 1 = 1 before serverId is added.
        var result = event?.hashCode() ?: 0
        result = 31 * result + id
        result = 31 * result + serverId
        result = 31 * result + guardTourId
        // Both names are non-null Strings, so their hashCode is called without a null check.
        result = 31 * result + guardTourName.hashCode()
        result = 31 * result + pointId
        result = 31 * result + pointName.hashCode()
        return result
    }

    override fun toString(): String {
        return "GuardTourLite(event=$event, id=$id, serverId=$serverId, guardTourId=$guardTourId, guardTourName=$guardTourName, pointId=$pointId, pointName=$pointName)"
    }
}
