/*
 * Action with no data, used to clear the channel list.
 */
package com.norvivex.flex.features.channel_list

class ChannelsClear : ChannelAction()
