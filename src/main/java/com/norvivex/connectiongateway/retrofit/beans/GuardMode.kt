/*
 * Gson maps the three serialized strings to QR, NFC and GPS, and any other string deserializes to
 * null.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

enum class GuardMode {
    @SerializedName("guard_tour_mode_qr") QR,
    @SerializedName("guard_tour_mode_nfc") NFC,
    @SerializedName("guard_tour_mode_position") GPS
}
