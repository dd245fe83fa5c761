/*
 * Holds the formatted_coordinates list from JSON, and is null unless it is set.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class TrainedPoints(
    @SerializedName("formatted_coordinates")
    var points: List<FormattedCoordinates>? = null)
