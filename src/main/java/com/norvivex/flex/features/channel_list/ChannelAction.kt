/*
 * Sealed root for channel-list actions: removal, update, clearing, list update, close-on-join.
 */
package com.norvivex.flex.features.channel_list

sealed class ChannelAction
