/*
 * Gson-mapped token reply carrying the token, a success flag and a message.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so keys missing from the JSON leave it null.
 */
data class ServerToken(
        @SerializedName("token") var token:String? = null,
        @SerializedName("success") var success: Boolean? = null,
        @SerializedName("message") var message: String? = null)
