/*
 * Contract for creating dynamic channels from a caller and receiver ids, and for looking channels
 * up by id, which may give null.
 */
package com.norvivex.flex.features.fdx_call.domain.repository

import com.norvivex.flex.service.model.Channel

interface ChannelRepository {

    fun createDynamicChannel(channelId: Int, channelName: String, callerId: Int, receiversIds: List<Int>, direct: Boolean)

    fun getChannel(id: Int): Channel?
}
