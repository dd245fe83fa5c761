/*
 * Gson model of one call request, used for list items and as the priority update body.
 */
package com.norvivex.connectiongateway.retrofit.callreq

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Every field is nullable and Gson skips nulls by default, so CallRequestContent(priority = 3)
 * serializes to {"priority":3}. The JSON key target_channel fills channelId.
 */
data class CallRequestContent(
                               @SerializedName("id") var id: Int? = null,
                               @SerializedName("server_id") var serverId: Int? = null,
                               @SerializedName("req_party") var reqParty: Int? = null,
                               @SerializedName("resp_party") var respParty: Int? = null,
                               @SerializedName("target_channel") var channelId: Int? = null,
                               @SerializedName("status") var status: String? = null,
                               @SerializedName("priority") var priority: Int? = null,
                               @SerializedName("created_at") var createdAt: Date? = null,
                               @SerializedName("accepted_at") var acceptedAt: Date? = null,
                               @SerializedName("closed_at") var closedAt: Date? = null)
