/*
 * A tracker read from JSON as an id and a nullable name.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Tracker(
    @SerializedName("id")
    var id:Int,
    @SerializedName("name")
    var name:String?)
