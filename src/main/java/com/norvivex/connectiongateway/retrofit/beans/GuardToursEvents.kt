package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * The data of the SSE events guard_tour_update and guard_tour_delete.
 */
data class GuardToursEvents(
    @SerializedName("guard_tours")
    var guardTours: ArrayList<GuardTour> = ArrayList()
)
