/*
 * Identifies an entry's caller or receiver by numeric id and name, which default to 0 and an empty
 * string.
 */
package com.norvivex.flex.features.history_list.model

import com.google.gson.annotations.SerializedName

data class HistoryUser(
        @SerializedName("id") var id: Int = 0,
        @SerializedName("name") var name: String = ""
)
