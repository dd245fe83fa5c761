/*
 * Action carrying the channel to remove from the list.
 */
package com.norvivex.flex.features.channel_list

import com.norvivex.flex.service.model.Channel

class ChannelRemove(val channel: Channel) :
        ChannelAction()
