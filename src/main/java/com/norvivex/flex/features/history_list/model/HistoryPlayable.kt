/*
 * Holds the playback state of an entry's recording: length, ids, download and load flags,
 * position, and whether it is playing.
 */
package com.norvivex.flex.features.history_list.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, which Gson can
 * use to keep these defaults for fields missing from JSON.
 */
data class HistoryPlayable(
        @SerializedName("length") var length: Int = 0,
        @SerializedName("server_id") var serverId: Int = 0,
        @SerializedName("call_id") var callId: Int = -1,
        @SerializedName("channel_id") var channelId: Int? = null,
        @SerializedName("downloading") var downloading: Boolean = false,
        @SerializedName("loaded") var loaded: Boolean = false,
        @SerializedName("play_position") var playPosition: Int = 0,
        @SerializedName("playing") var playing: Boolean = false
)
