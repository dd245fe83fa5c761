/*
 * Connects the hot buttons to the feature framework. Enabling builds the interactor from the
 * channel, user and feature managers and the settings, then registers it for changes to the
 * default shared preferences. Disabling unregisters the interactor and stops it. If the settings
 * say hot buttons are off, enable asks the feature manager to disable this feature, but only after
 * setup has finished. The feature adds no statuses, actions, drawer entry, event filter or
 * protocol handler.
 */
package com.norvivex.flex.features.hot_buttons

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.Settings
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager

class HotButtonsFeature: IFeature {

    /**
     * Assigned only in enable. Calling disable or reading interactor before enable throws, because
     * a lateinit property that has not been assigned throws when read.
     */
    private lateinit var hotButtonsInteractor: HotButtonsInteractor
    private var prefs: SharedPreferences? = null

    override fun requestEnable(context: Context) = true

    override fun enable(ctx: Context) {
        val settings = Settings(ctx)

        val featureManager = ServiceManagers.get(FeatureManager::class.java) as FeatureManager
        val channelManager = ServiceManagers.get(ChannelManager::class.java) as ChannelManager
        val userManager = ServiceManagers.get(UserManager::class.java) as UserManager

        hotButtonsInteractor = HotButtonsInteractorImpl(channelManager, userManager, settings, featureManager)

        prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        prefs?.registerOnSharedPreferenceChangeListener(hotButtonsInteractor)

        if (!settings.isHotButtonsEnabled()) {
            featureManager.disableFeature(HotButtonsFeature::class.java)
        }
    }

    override fun disable() {
        prefs?.unregisterOnSharedPreferenceChangeListener(hotButtonsInteractor)
        prefs = null

        hotButtonsInteractor.stop()
    }

    override fun <T : Any?> getStatuses(o: T?) = mutableListOf<IStatus<T>>()

    override fun getActions(action: Any?) = mutableListOf<IAction>()

    override fun getDrawerAction(): IAction? = null

    override fun getEventsFilter(): Collection<Event>? = null

    override fun getProtocolHandler(): IProtocolHandler? = null

    /**
     * Exposes the interactor that the most recent enable created, so that views can bind to it.
     */
    val interactor get() = hotButtonsInteractor
}
