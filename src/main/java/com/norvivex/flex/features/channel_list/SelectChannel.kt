/*
 * Carries a chosen channel, which may be null; not a ChannelAction.
 */
package com.norvivex.flex.features.channel_list

import com.norvivex.flex.service.model.Channel

class SelectChannel(val channel: Channel?)
