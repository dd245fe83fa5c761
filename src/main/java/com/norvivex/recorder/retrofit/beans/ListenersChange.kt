package com.norvivex.recorder.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * A user who joined the listeners of a call.
 */
data class ListenersChange(
    @SerializedName("user")
    var user: User? = null
)
