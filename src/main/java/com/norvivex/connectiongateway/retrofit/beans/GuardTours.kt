package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * The answer of GET api/guard_tours.
 */
data class GuardTours(
    @SerializedName("guard_tours")
    var guardTours: List<GuardTour> = emptyList()
)
