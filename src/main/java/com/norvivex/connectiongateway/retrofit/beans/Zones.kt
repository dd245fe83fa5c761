/*
 * Gson-mapped zone list response with a nested comparator that sorts zones by id.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Zones(
    @SerializedName("zones")
    var zones: ArrayList<Zone>,

    @SerializedName("message")
    var message: String? = null,

    @SerializedName("success")
    var success: Boolean = false

) {
    // Orders zones by descending id
    class Comparator : java.util.Comparator<Zone> {
        override fun compare(o1: Zone?, o2: Zone?): Int {
            // A null zone counts as id 0; e.g. with ids 3 and 9 this returns 6, so the zone with
            // id 9 sorts first.
            return (o2?.id ?: 0) - (o1?.id ?: 0)
        }
    }
}
