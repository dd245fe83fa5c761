/*
 * Gson-mapped sensor check outcome: a success flag plus a problems description string.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class SensorCheckResultBody (
    @SerializedName("success") val success: Boolean,
    @SerializedName("problems") val problems: String
)
