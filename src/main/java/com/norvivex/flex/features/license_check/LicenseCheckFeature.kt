/*
 * Plugs license checking into the feature framework. enable builds the interactor around the audio
 * manager, wires a protocol handler to that interactor and registers the interactor's PTT
 * observer. disable unregisters that observer and stops the interactor, which resets it to the OK
 * state. The feature offers no statuses, actions, drawer action or event filter, and always agrees
 * to be enabled.
 */
package com.norvivex.flex.features.license_check

import android.content.Context
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager

class LicenseCheckFeature : IFeature {

    /**
     * Both lateinit fields are set only in enable. Calling disable, getProtocolHandler or reading
     * interactor before enable therefore throws UninitializedPropertyAccessException.
     */
    private lateinit var licenseCheckProtocolHandler: LicenseCheckProtocolHandler
    private lateinit var licenseCheckInteractor: LicenseCheckInteractor

    override fun <T> getStatuses(
            entity: T?
    ): List<IStatus<T>> {
        return ArrayList()
    }

    override fun enable(ctx: Context) {
        // The cast requires ServiceManagers to hold a NorvivexAudioManager; if it does not, the
        // cast throws and enable fails before any field is set.
        val audioManager = ServiceManagers.get(NorvivexAudioManager::class.java) as NorvivexAudioManager
        licenseCheckInteractor = LicenseCheckInteractorImpl(audioManager)
        licenseCheckProtocolHandler = LicenseCheckProtocolHandler(licenseCheckInteractor)

        ServiceManagers.registerObserver(licenseCheckInteractor.getPttObserver())
    }

    override fun disable() {
        ServiceManagers.unregisterObserver(licenseCheckInteractor.getPttObserver())
        licenseCheckInteractor.stop()
    }

    override fun getProtocolHandler(
    ): IProtocolHandler? {
        return licenseCheckProtocolHandler
    }

    override fun getActions(entity: Any?): List<IAction> {
        return ArrayList()
    }

    override fun getDrawerAction(): IAction? {
        return null
    }

    override fun getEventsFilter(): MutableCollection<Event>? {
        return null
    }

    override fun requestEnable(context: Context): Boolean {
        return true
    }

    val interactor: LicenseCheckInteractor
        get() = licenseCheckInteractor

}
