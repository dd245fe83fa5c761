/*
 * Adds a channel-list entry to the navigation drawer and moves the user to the neighbouring
 * channel in the channel manager's list. Both enable() and the two change methods depend on state
 * set in enable(): settings and the drawer action stay null until it runs. Direction can be
 * reversed, and hardware-triggered changes blocked, by settings. The feature has no protocol
 * handler, events, statuses or actions.
 */
package com.norvivex.flex.features.channel_list

import android.content.Context
import android.os.Bundle

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.channel_list.channels_view.ChannelListFragment
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.model.Channel

class ChannelListFeature : IFeature {
    // ***********  S E T T I N G S  *************************************************************
    var settings: Settings? = null
    // *****************************************************************************************


    // ***********  M A N A G E R S  *************************************************************
    val mChannelManager: ChannelManager? =
            ServiceManagers[ChannelManager::class.java]
    // *****************************************************************************************


    private var drawerAction: IAction? = null
    /**
     * Null until enable() has built it.
     */
    override fun getDrawerAction(): IAction? = drawerAction

    /**
     * Always agrees to be enabled, whatever the context.
     */
    override fun requestEnable(context: Context): Boolean {
        return true
    }

    /**
     * Until this runs, settings is null, so changeChannelUp and changeChannelDown skip both the
     * hardware-intent check and the reversal.
     */
    override fun enable(ctx: Context) {
        // settings
        settings = Settings(ctx)

        // The drawer entry opens a ChannelListFragment built with an empty Bundle; setOrder(10)
        // fixes its place among drawer entries.
        drawerAction =
                ActionBuilder(ctx, this.javaClass)
                        .setTitle(R.string.feature_channel_list_title)
                        .setIcon(R.drawable.ic_groups_inactive)
                        .setNormalStateColor(
                                R.color.navigation_drawer_inactive)
                        .setPressedStateColor(
                                R.color.navigation_drawer_active)
                        .setOrder(10)
                        .setFragment(
                                FeatureUtils.newFragment(ChannelListFragment::class.java.name,
                                        Bundle(), false, true))
                        .build()
    }

    /**
     * Nothing is undone: settings and the drawer action keep their values.
     */
    override fun disable() {
    }

    /**
     * This method and the three after it return null, since the feature serves none of them.
     */
    override fun getProtocolHandler(): IProtocolHandler? {
        return null
    }

    override fun getEventsFilter(): Collection<Event>? {
        return null
    }

    override fun <T> getStatuses(filter: T?): List<IStatus<T>>? {
        return null
    }

    override fun getActions(filter: Any?): List<IAction>? {
        return null
    }

    /**
     * Throws if ChannelManager was not registered, because of the !! on the manager.
     */
    val currentChannelName: String?
        get() = mChannelManager!!.currentChannel.name

    // *******************************************************************************************
    // ************* C H A N N E L S   S E L E C T O R  ****************************************
    // *******************************************************************************************
    private fun getChannelUp(): Channel? {
        // With channels [A, B, C] and B current, the loop returns A; if A is current, prevChannel
        // is still null and null is returned.
        var prevChannel: Channel? = null
        for (channel in mChannelManager!!.channels) {
            if (channel.isCurrent) {
                return prevChannel
            }
            prevChannel = channel
        }
        // Reached only when no channel in the list is current.
        return null
    }

    private fun getChannelDown(): Channel? {
        // With channels [A, B, C] and B current, the flag is set at B and C is returned; with C
        // current the loop ends and null is returned.
        var isNext = false
        for (channel in mChannelManager!!.channels) {
            if (isNext) {
                return channel
            } else if (channel.isCurrent) {
                isNext = true
            }
        }
        return null
    }

    /**
     * A hardware-triggered call is dropped only when settings exist and turn channel hardware
     * intents off; with the reverse setting on, "up" picks the next channel instead.
     */
    fun changeChannelUp(byHWIntent: Boolean) {
        if (byHWIntent) {
            if (settings != null && !settings!!.isHWIntents_CHANNEL()) {
                return
            }
        }
        val chanel = if (settings != null && settings!!.isHWIntents_CHANNEL_REVERSE()) {
            getChannelDown()
        } else {
            getChannelUp()
        }
        // Joins nothing when the current channel is first in the list (or last, when reversed), or
        // when none is current.
        chanel?.let { mChannelManager?.joinChannel(it.id) }
    }

    /**
     * Mirrors changeChannelUp: same hardware gate, and the reverse setting makes "down" pick the
     * previous channel.
     */
    fun changeChannelDown(byHWIntent: Boolean) {
        if (byHWIntent) {
            if (settings != null && !settings!!.isHWIntents_CHANNEL()) {
                return
            }
        }
        val chanel = if (settings != null && settings!!.isHWIntents_CHANNEL_REVERSE()) {
            getChannelUp()
        } else {
            getChannelDown()
        }
        chanel?.let { mChannelManager?.joinChannel(it.id) }
    }
}
