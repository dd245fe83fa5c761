package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * One general setting of the server (GET /api/config/general/{setting_name}).
 */
data class IndoorSettings(
    @SerializedName("value")
    var value: String? = null
)
