package com.norvivex.recorder.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * A user as the recorder names one in a call.
 */
data class User(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("name")
    var name: String? = null
)
