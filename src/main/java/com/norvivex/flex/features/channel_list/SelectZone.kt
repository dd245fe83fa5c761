/*
 * Carries a chosen channel zone, which may be null; not a ChannelAction.
 */
package com.norvivex.flex.features.channel_list

import com.norvivex.flex.utils.beans.ChannelZone

class SelectZone(val zone: ChannelZone?)
