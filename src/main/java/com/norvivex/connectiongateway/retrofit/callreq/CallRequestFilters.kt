package com.norvivex.connectiongateway.retrofit.callreq

import com.google.gson.annotations.SerializedName

/**
 * Each subclass serializes as {"field": name, "in": [values]}. The default field names match keys
 * of CallRequestContent. Values are strings even where that field holds an Int.
 */
sealed class CallRequestFilters{

    /**
     * Filter on the target channel of call requests
     */
    data class Channel(@SerializedName("field") var field: String? = "target_channel",
                       @SerializedName("in") var in_value: List<String>? = null) : CallRequestFilters()

    /**
     * Filter on the status of call requests
     */
    data class RequestStatus(@SerializedName("field") var field: String? = "status",
                       @SerializedName("in") var state: List<String>? = null) : CallRequestFilters()

    /**
     * Filter on the requesting party of call requests
     */
    data class UserId(@SerializedName("field") var field: String? = "req_party",
                       @SerializedName("in") var id: List<String>? = null) : CallRequestFilters()

}
