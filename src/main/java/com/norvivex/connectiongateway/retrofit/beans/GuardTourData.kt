/*
 * Wraps a single nullable data string from the response. Equality and hash follow that string
 * alone, so two instances whose data is null are equal.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class GuardTourData(
        @SerializedName("data")
        var data: String? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GuardTourData) return false

        if (data == other.data) return true

        return false
    }

    override fun hashCode(): Int {
        // A null string hashes to 0.
        return if (data != null) data.hashCode() else 0
    }

    override fun toString(): String {
        return "GuardTourData(data=$data)"
    }
}
