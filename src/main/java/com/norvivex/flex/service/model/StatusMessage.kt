/*
 * A label and content pair that travels through a Parcel as two strings.
 */
package com.norvivex.flex.service.model

import android.os.Parcel
import android.os.Parcelable

data class StatusMessage(val label: String, val content: String) : Parcelable {
    /**
     * Reads label, then content, the same order writeToParcel uses, so swapping either side swaps
     * the fields.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(label)
        writeString(content)
    }

    companion object CREATOR : Parcelable.Creator<StatusMessage> {
        override fun createFromParcel(source: Parcel): StatusMessage {
            return StatusMessage(source)
        }

        override fun newArray(size: Int): Array<StatusMessage?> {
            return arrayOfNulls(size)
        }
    }
}
