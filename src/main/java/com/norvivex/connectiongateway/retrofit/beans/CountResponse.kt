/*
 * Adds a single count, defaulting to 0, to the fields inherited from BaseResponse.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class CountResponse (
    @SerializedName("count")
    var count: Int = 0
): BaseResponse()
