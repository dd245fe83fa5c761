package com.norvivex.connectiongateway.retrofit.callreq

import com.google.gson.annotations.SerializedName

/**
 * REST response that only carries 'success' and 'message' fields
 */
data class MeaninglessStatusResponse(
        @SerializedName("message")
        var message: String? = null,

        @SerializedName("success")
        var success: Boolean? = null
)
