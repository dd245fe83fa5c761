/*
 * Gson body for creating a call request, sent and returned by createCallRequest with message and
 * success.
 */
package com.norvivex.connectiongateway.retrofit.callreq

import com.google.gson.annotations.SerializedName

data class CallRequest(
    @SerializedName("call_request") var content: CallRequestContent? = null,
    @SerializedName("message") var message: String? = null,
    @SerializedName("success") var success: Boolean? = null)
