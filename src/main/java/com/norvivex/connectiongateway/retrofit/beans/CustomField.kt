/*
 * Models a custom field that Gson maps from JSON: the constructor properties bind to the keys
 * named in their annotations, and the body properties hold extra state that starts at its
 * defaults.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class CustomField (
        @SerializedName("id")                   var _id: Int,
        @SerializedName("name")                 var _name: String?,
        @SerializedName("value")                var _value: String?,
        @SerializedName("visible")              var _visible: String?,
        @SerializedName("possible_values")      var _possible_values: List<String>?,
        @SerializedName("field_format")         var _field_format: String?
) {
    /** The value under its plain name (the same field as _value). */
    var value: String?
        get() = _value
        set(value) { _value = value }
    /**
     * Properties declared in the body are not part of the data class's equals, hashCode, copy or
     * toString.
     */
    var isMissed: Boolean = false
    var isMandatory: Boolean = false
    var isEmpty: Boolean = false
    var multiple: Boolean = false
    var possibleTasks: List<String>? = null
    var custom_field_format_id: Int = 0
}
