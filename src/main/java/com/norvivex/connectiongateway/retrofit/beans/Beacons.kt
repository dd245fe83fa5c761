/*
 * Wraps the JSON "beacons" array as a list of Beacon entries, each with a beacon code, a location
 * and an allowed flag.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Beacons(
        @SerializedName("beacons")
         var beacons: List<Beacon>? = null
) {
    /**
     * Timestamps and beacon code default to empty strings, while the ids, location and allowed
     * flag default to null.
     */
    data class Beacon(
            @SerializedName("id")
             var id : Int? = null,

            @SerializedName("server_id")
             var serverId : Int? = null,

            @SerializedName("created_at")
             var createdAt : String = "",

            @SerializedName("updated_at")
             var updatedAt : String = "",

            @SerializedName("location_id")
             var locationId : Int? = null,

            @SerializedName("beacon_code")
             var beaconCode : String = "",

            @SerializedName("allowed")
             var allowed : Boolean? = null
    )
}
