/*
 * Holds the selected channel zone and the known zone list as BehaviorSubjects, so each new
 * subscriber first gets the latest value. Every time the connection state reaches Synchronised,
 * the zone list is read again from the config manager and published. The current selection is then
 * reconciled against the new list. The connection subscription is handed to setDisposer.
 */
package com.norvivex.flex.features.channel_zones

import com.norvivex.flex.features.channel_list.SelectZone
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.beans.ChannelZone

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

class ZoneInteractor(private val configMgr: ServerConfigManager?) : LifeCycle() {
    @Volatile
    var currentZone: ChannelZone? = null
        set(value) {
            // Every assignment is emitted, even an unchanged value.
            field = value
            (zoneChanged as Subject<SelectZone>).onNext(SelectZone(value))
        }

    /**
     * Starts with SelectZone(null), since no zone is selected at construction.
     */
    val zoneChanged: Observable<SelectZone> = BehaviorSubject.createDefault(SelectZone(currentZone))
    val zonesList: Observable<List<ChannelZone>> = BehaviorSubject.createDefault(getAllZones())

    init {
        // Without a ConnectionManager the zone list is never refreshed after construction. Stream
        // errors go to CrashSilentHandler.
        ServiceManagers.get(ConnectionManager::class.java)?.let { mgr ->
            setDisposer(mgr.connectionStateObservable.subscribe(::doOnConnectionChange, { CrashSilentHandler(it) }))
        }
    }

    private fun getAllZones(): List<ChannelZone> {
        // An empty list stands in when there is no config manager.
        return configMgr?.getZones() ?: emptyList()
    }

    private fun doOnConnectionChange(state: IConnectionState) {
        if (state.state == IConnectionState.State.Synchronised) {
            val zonesList = getAllZones()
            (this.zonesList as Subject<List<ChannelZone>>).onNext(zonesList)
            // drop the selected zone if it is gone, refresh it if its content changed
            currentZone?.let { currentZone ->
                val indexOf = zonesList.indexOf(currentZone)
                // Matching uses ChannelZone equality. If the selection is not found in the new
                // list, it is cleared.
                if (indexOf < 0)
                    this.currentZone = null
                else if (zonesList[indexOf].channels != currentZone.channels || zonesList[indexOf].name != currentZone.name)
                    // Replaces the selection only when its channels or name differ. For example, a
                    // match at index 1 with a renamed zone emits the new element, while an
                    // identical match emits nothing.
                    this.currentZone = zonesList[indexOf]
            }
        }
    }
}
