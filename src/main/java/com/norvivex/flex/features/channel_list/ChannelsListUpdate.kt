/*
 * Action carrying a complete replacement list of channels.
 */
package com.norvivex.flex.features.channel_list

import com.norvivex.flex.service.model.Channel

class ChannelsListUpdate(
        val channels: List<Channel>) : ChannelAction()
