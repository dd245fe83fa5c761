/*
 * Gson-mapped response extending BaseResponse with a single time_left count.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class YellowTimeLeft(
    @SerializedName("time_left")
    val timeLeft: Long
) : BaseResponse()
