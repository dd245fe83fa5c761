/*
 * Filters on the field named in fieldName, with date written under gt.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

import java.util.Date

data class DateFilter (
        @SerializedName("field")        val fieldName: String,
        @SerializedName("gt")           var date: Date,
        @SerializedName("time_value")   var timeValue: Boolean

) {
    /**
     * Defaults the filter to updated_at with timeValue set to true.
     */
    constructor(date: Date): this ("updated_at", date, true)

}
