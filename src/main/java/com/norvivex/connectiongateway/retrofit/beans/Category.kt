/*
 * Maps a category's id and optional name from JSON.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Category(

    @SerializedName("id")
    var id: Int,

    @SerializedName("name")
    var name: String?
)
