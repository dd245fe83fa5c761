/*
 * Carries a comment message together with the point and guard tour it concerns, and Gson writes
 * the camelCase properties under snake_case keys.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class PointCommentBody(
        @SerializedName("point_id") val pointId: Int = 0,
        @SerializedName("guard_tour_name") val guardTourName: String = "",
        @SerializedName("guard_tour_id") val guardTourId: Int = 0,
        @SerializedName("message") val message: String = "",
        @SerializedName("point_name") val pointName: String = ""
)
