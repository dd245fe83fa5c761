/*
 * Lazily formats a current-channel update log line with the user's channel and the current
 * channel, but no emergency state.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.service.model.Channel

class CurrentChannelsLog(
        private val userChannel: Channel,
        private val currentChannel: Channel
) : Function0<String> {

    override fun invoke() = "onCurrentChannelUpdate " +
            "userChannel=$userChannel " +
            "currentChannel=$currentChannel"
}
