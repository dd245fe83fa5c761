/*
 * Gson model of one call plus local playback state, where identity is callId but sort order is
 * begin time, newest first.
 */
package com.norvivex.recorder.retrofit.beans

import com.google.gson.annotations.SerializedName
import java.util.Date

data class HistoryCall(
        @SerializedName("begin")
        var begin: Date? = null,
        @SerializedName("call_id")
        var callId: Int = -1,
        @SerializedName("call_type")
        var callType: Int? = null,
        @SerializedName("channel")
        var channel: Channel? = null,
        @SerializedName("missed")
        val missed: Boolean? = null,
        @SerializedName("emergency")
        val emergency: Boolean = false,
        @SerializedName("end")
        var end: String? = null,
        @SerializedName("sender")
        val sender: User? = null,
        @SerializedName("user")
        val user: User? = null,
        @SerializedName("length")
        var length: Int? = null,
        @SerializedName("listeners_changes")
        var listenersChanges: List<ListenersChange>? = null,
        @SerializedName("ptts_changes")
        var pttsChanges: List<PttsChange>? = null,
        @SerializedName("server_id")
        var serverId: Int = -1
) : Comparable<HistoryCall> {

    /**
     * These fields sit outside the constructor, so copy() and toString() leave them out.
     */
    var loaded = false
    var downloading = false
    var playing = false
    var playPosition = 0
    var msgId = -1

    /**
     * Returns true only for an emergency whose sender has this id, and a null sender gives false.
     */
    fun isSelfEmergency(id: Int): Boolean {
        if (emergency) {
            return sender?.id == id
        }
        return false
    }

    /**
     * An emergency with a null sender counts as not self and gives true.
     */
    fun isNotSelfEmergency(id: Int): Boolean {
        if (emergency) {
            return sender?.id != id
        }
        return false
    }

    override fun hashCode(): Int {
        return callId
    }

    // Newest calls first
    override fun compareTo(other: HistoryCall): Int {
        // A null begin counts as 0, so undated calls sort last. If this begins at 2000 and other
        // at 1000, the result is -1 and this comes first.
        val byBegin = (other.begin?.time ?: 0L).compareTo(begin?.time ?: 0L)
        return if (byBegin != 0) byBegin else callId.compareTo(other.callId)
    }

    fun equals(other: HistoryCall): Boolean {
        return other.callId == callId
    }

    override fun equals(other: Any?): Boolean {
        return other is HistoryCall && other.callId == callId
    }
}
