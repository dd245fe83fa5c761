/*
 * Enables the channel-zones feature only when a server config manager exists, its boolean config
 * "alzm" is true and it reports at least one zone; otherwise it asks the feature manager to
 * disable this feature. A ZoneInteractor is built when the feature is constructed and shared
 * through the public field. Disabling clears the selected zone and removes the zones dialog. All
 * other feature hooks contribute nothing and return null.
 */
package com.norvivex.flex.features.channel_zones

import android.content.Context

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.channel_list.zones_view.ZonesDialog
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.server_config.ServerConfigManager

class ChannelZonesFeature : IFeature {

    override fun getEventsFilter(): Collection<Event>? = null

    override fun getDrawerAction(): IAction? = null

    /**
     * Built at construction even if the config manager is missing; the interactor then starts with
     * an empty zone list.
     */
    var zoneInteractor = ZoneInteractor(ServiceManagers.get(ServerConfigManager::class.java))
    /**
     * Set only by a successful enable, so disable tears down state only after that.
     */
    var enabled: Boolean = false

    /**
     * Always accepts; the real config check happens in enable.
     */
    override fun requestEnable(context: Context): Boolean {
        return true
    }

    override fun enable(ctx: Context) {
        val manager = ServiceManagers.get(ServerConfigManager::class.java)
        // False if the manager is null, the flag is off, or the zone list is empty.
        val validServerConf: Boolean = manager != null && manager.getBooleanConfig("alzm") && manager.zones.isNotEmpty()

        if (validServerConf) {
            enabled = true
        } else {
            ServiceManagers.get(FeatureManager::class.java)?.disableFeature(ChannelZonesFeature::class.java)
        }
    }

    override fun disable() {
        // Makes repeated disable calls harmless.
        if (!enabled)
            return
        enabled = false
        // Goes through the interactor's setter, so subscribers receive SelectZone(null).
        zoneInteractor.currentZone = null
        val manager = ServiceManagers.get(IFlexDialogManager::class.java)
        manager?.removeDialog(ZonesDialog::class.java)
    }

    override fun getActions(pool: Any?): List<IAction>? {
        return null
    }

    override fun <T> getStatuses(pool: T?): List<IStatus<T>>? {
        return null
    }

    override fun getProtocolHandler(): IProtocolHandler? {
        return null
    }
}
