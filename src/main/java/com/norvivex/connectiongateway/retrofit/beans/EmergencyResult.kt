/*
 * Holds a reply with an emergency id, a message and a success flag, which default to 0, empty and
 * false.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class EmergencyResult(
        @SerializedName("emergency_id") val emergencyId: Long = 0,
        @SerializedName("message") val message: String = "",
        @SerializedName("success") val success: Boolean = false
)
