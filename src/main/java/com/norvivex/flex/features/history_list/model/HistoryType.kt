/*
 * Holds flags that classify an entry. Only isIndividual defaults to true, so an entry built
 * without it counts as individual.
 */
package com.norvivex.flex.features.history_list.model

import com.google.gson.annotations.SerializedName

data class HistoryType(
        @SerializedName("is_emergency") var isEmergency: Boolean = false,
        @SerializedName("is_missed") var isMissed: Boolean = false,
        @SerializedName("is_individual") var isIndividual: Boolean = true,
        @SerializedName("is_video") var isVideo: Boolean = false
)
