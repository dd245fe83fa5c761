/*
 * Action carrying a channel whose list entry should change.
 */
package com.norvivex.flex.features.channel_list

import com.norvivex.flex.service.model.Channel

class ChannelUpdate(val channel: Channel) :
        ChannelAction()
