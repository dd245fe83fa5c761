/*
 * Gson response wrapper for the filtered call request listing.
 */
package com.norvivex.connectiongateway.retrofit.callreq

import com.google.gson.annotations.SerializedName

/**
 * callRequests stays null, not empty, when the reply lacks call_requests.
 */
data class CallRequestList(@SerializedName("call_requests") var callRequests: List<CallRequestContent>? = null,
                           @SerializedName("message") var message: String? = null,
                           @SerializedName("success") var success: Boolean? = null)
