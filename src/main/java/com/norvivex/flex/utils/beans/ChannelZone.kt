/*
 * Gson-mapped channel zone, a named group of channel ids, that sorts by name but counts as equal
 * by id alone.
 */
package com.norvivex.flex.utils.beans

import com.google.gson.annotations.SerializedName

data class ChannelZone(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("channels")
    val channels: List<Int> = emptyList()
) : Comparable<ChannelZone> {
    override fun compareTo(other: ChannelZone) =
        name.compareTo(other.name)

    override fun equals(other: Any?): Boolean =
        other is ChannelZone && other.id == id

    override fun hashCode(): Int =
        id
}
