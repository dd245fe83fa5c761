/*
 * Gson model of a channel holding an id and a name.
 */
package com.norvivex.recorder.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Channel(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("name")
    var name: String? = null
) {
}
