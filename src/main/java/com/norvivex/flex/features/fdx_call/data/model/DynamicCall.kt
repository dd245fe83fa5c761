/*
 * Describes a dynamic call. Gson serialises it whole as dynamic_call_config JSON, and parsing
 * resets channelId.
 */
package com.norvivex.flex.features.fdx_call.data.model

data class DynamicCall(
    var userIdsToAdd: MutableList<Int>,
    val callId: String,
    val channelName: String,
    var channelId: Int,
    val parentChannelId: Int,
    val creatorId: Int,
    val timeout: Int,
    var noPtt: Boolean,
    val direct: Boolean,
)
