package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class CustomField (
        @SerializedName("id")                   var _id: Int,
        @SerializedName("name")                 var _name: String?,
        @SerializedName("value")                var _value: String?,
        @SerializedName("visible")              var _visible: String?,
        @SerializedName("possible_values")      var _possible_values: List<String>?,
        @SerializedName("field_format")         var _field_format: String?
)
