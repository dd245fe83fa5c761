package com.norvivex.recorder.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * A user who took the floor (pressed PTT) in a call.
 */
data class PttsChange(
    @SerializedName("user")
    var user: User? = null
)
