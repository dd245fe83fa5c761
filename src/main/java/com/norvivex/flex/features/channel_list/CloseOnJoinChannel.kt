/*
 * Action with no data, named for closing when a channel is joined.
 */
package com.norvivex.flex.features.channel_list

class CloseOnJoinChannel :
        ChannelAction()
