/*
 * A status read from JSON: a numeric id and a nullable name.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Status (
    @SerializedName("id")
    var id: Int,
    @SerializedName("name")
    var name: String?
)
