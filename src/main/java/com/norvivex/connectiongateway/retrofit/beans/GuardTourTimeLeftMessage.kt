/*
 * Adds a time_left value to BaseResponse that starts at -1 when no argument is given. Equality
 * checks timeLeft only and ignores any fields from the base class.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class GuardTourTimeLeftMessage(
        @SerializedName("time_left")
        var timeLeft: Long = -1L) : BaseResponse() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GuardTourTimeLeftMessage) return false

        if (timeLeft != other.timeLeft) return false

        return true
    }

    override fun hashCode(): Int {
        // The high 32 bits are folded into the low ones. For -1, this gives 0xFFFFFFFF00000000,
        // which truncates to 0.
        return (timeLeft xor (timeLeft ushr 32)).toInt()
    }

    override fun toString(): String {
        return "GuardTourTimeLeftMessage(timeLeft=$timeLeft)"
    }
}
