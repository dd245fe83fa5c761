/*
 * Gson maps an integer id and a name to JSON keys id and name.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Parent (
        @SerializedName("id")
        var id: Int,
        @SerializedName("name")
        var name: String
)
