/*
 * Holds one change inside a journal entry: a property, a name, and the old and new value, all as
 * nullable strings.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class JournalDetail(
    @SerializedName("name")
    var _name: String?,

    @SerializedName("new_value")
    var _new_value: String?,

    @SerializedName("old_value")
    var _old_value: String?,

    @SerializedName("property")
    var _property: String?
)
