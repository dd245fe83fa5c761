/*
 * Gson body for a guard tour assignment. @SerializedName fixes the JSON keys, so renaming a
 * property such as guardtourId leaves the wire format unchanged.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class AssignGuardTourBody (

    @SerializedName("user_id"       ) var user_id       : UserID,
    @SerializedName("gps"           ) var gps           : GuardToorGPS,
    @SerializedName("guard_tour_id" ) var guardtourId   : Int,
    @SerializedName("delay"         ) var delay         : Int

){
    /**
     * A nested user key made of both an id and a server_id.
     */
    data class UserID (

        @SerializedName("id"        ) var id        : Int,
        @SerializedName("server_id" ) var server_id : Int

    )
}
