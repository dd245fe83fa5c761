/*
 * Carries two nullable strings, type and subject, read from JSON keys of the same names. Equality
 * and hash use both fields.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class GuardTourQrCode(
        @SerializedName("type")
        var type: String? = null,
        @SerializedName("subject")
        var subject: String? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GuardTourQrCode) return false

        if (type != other.type) return false
        if (subject != other.subject) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field counts as 0, so an instance with both fields null hashes to 0.
        var result = type?.hashCode() ?: 0
        result = 31 * result + (subject?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "GuardTourQrCode(type=$type, subject=$subject)"
    }
}
