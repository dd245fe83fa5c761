/*
 * Turns an emergency of a given type into a gateway event and, when user properties allow, SMS,
 * phone call and e-mail alerts handed to the emergency call feature. The online entry point does
 * nothing in PTT mode. With user properties, it first stops any earlier gateway event and then
 * fires the outside channels; the offline entry point fires only SMS and call. The current gateway
 * event lives in one volatile field: the start flow sets it before the request, stopEmergency
 * clears it, and a start whose event is no longer current when its id arrives is stopped at once.
 */
package com.norvivex.flex.features.emergency.model

import android.content.Context
import android.location.Location
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEvent
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.Settings
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.emergency.base.EmailEmergencySender
import com.norvivex.flex.features.emergency.base.PhoneEmergencySender
import com.norvivex.flex.features.emergency.base.SmsEmergencySender
import com.norvivex.flex.features.emergency.message.EmergencyMessageConstructor
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.presentation.interfaces.UserLocatingCase
import com.norvivex.flex.features.lwp_list.helper.MessageSubtype
import com.norvivex.flex.features.lwp_list.helper.SmsMessageModifier
import com.norvivex.flex.features.share_location.ShareLocationFeature
import com.norvivex.flex.loneworker.mvp.callback.IEmergencyListener
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.repeatIn

/**
 * Starts and stops emergencies through the gateway and the configured SMS, call and e-mail channels.
 */
class EmergencyManager(private val context: Context, indoorFeature: FeatureHelper<IndoorFeature>) : LifeCycle(), IEmergencyListener {

    /**
     * Event last sent to the gateway, written from Rx callbacks and from synchronized methods,
     * hence volatile; null means there is nothing to stop.
     */
    @Volatile
    private var emergency: EmergencyEvent? = null
    /**
     * Every SMS, call, e-mail and LWP send goes through this helper's use block.
     */
    private val emergencyCallFeature = FeatureHelper(EmergencyCallFeature::class.java)
    private val gatewayHelper = GatewayHelper()
    /**
     * Source of the indoor position attached to gateway events; it stays null when the indoor
     * feature's use block does not run, and events then carry no indoor position.
     */
    private var userLocatingCase: UserLocatingCase? = null

    init {
        indoorFeature.use {
            userLocatingCase = it.userLocatingCase
        }
    }

    /**
     * Null when FeatureManager, ShareLocationFeature or its last location is missing; callers then
     * fall back to zero values.
     */
    private fun getLastKnownLocation(): Location? {
        return ServiceManagers.get(FeatureManager::class.java)?.getFeature(ShareLocationFeature::class.java)?.lastKnownLocation
    }

    @Synchronized
    fun startComplexEmergencyOnline(type: EmergencyEventType,
                                    userProperties: LwpUserProperties?) {
        Logger.i { "startComplexEmergencyOnline type=$type pttOnly=${Settings(context).isAppModePTT}" }
        // In PTT mode no channel is used at all, not even the gateway.
        if (Settings(context).isAppModePTT) return
        // Without user properties only the gateway event is sent; with them, the earlier event is
        // stopped and the full outside sequence runs.
        if (userProperties == null) {
            sendEmergencyInsideOnline(type)
        } else {
            stopPreviousEmergency()
            sendEmergencyOutsideOnline(type, userProperties)
        }
    }

    /**
     * Sends a stop for a copy of the current event, but only if the gateway already gave it a
     * positive id; the field itself is left alone because the start that follows replaces it.
     */
    private fun stopPreviousEmergency() {
        gatewayHelper.wt()
                .compose(bindToLifecycle())
                .subscribe({ webService ->
                    if (this.emergency != null) {
                        val emCopy = this.emergency?.copy()
                        if (emCopy != null && emCopy.event.id!! > 0) {
                            Logger.i { "startEmergency stopEmergency emCopy (backup) eventId=${emCopy.event.id}" }
                            webService.emergencyRequests.stopEmergency(emCopy).subscribe({
                                Logger.i { "startEmergency stopEmergency emCopy success=${it.success} message: ${it.message}" } }) {
                                Logger.e { "startEmergency stopEmergency emCopy exception: ${it.message}" }
                                it.printStackTrace()
                            }
                        }
                    }
                }).toDisposer()
    }

    private fun sendEmergencyInsideOnline(emergencyType: EmergencyEventType) {
        Logger.i { "sendEmergencyInsideOnline type=$emergencyType" }
        // Holds the event this call creates, so the success handler can compare it with the shared
        // field after the request returns.
        var pending: EmergencyEvent? = null
        gatewayHelper.wt()
                .compose(bindToLifecycle())
                .doOnNext { webService ->
                    if (this.emergency != null) {
                        // Same stop of the earlier event as in stopPreviousEmergency, done for
                        // each emitted web service before the new event is built.
                        val emCopy = this.emergency?.copy()
                        if (emCopy != null && emCopy.event.id!! > 0) {
                            Logger.i { "startEmergency stopEmergency emCopy (backup) eventId=${emCopy.event.id}" }
                            webService.emergencyRequests.stopEmergency(emCopy).subscribe({
                                Logger.i { "startEmergency stopEmergency emCopy success=${it.success} message: ${it.message}" } }) {
                                Logger.e { "startEmergency stopEmergency emCopy exception: ${it.message}" }
                                it.printStackTrace()
                            }
                        }
                    }
                }
                .switchMap { webService ->
                    val location = getLastKnownLocation()
                    val indoorPosition = userLocatingCase?.lastKnownOwnPosition?.data?.indoorPosition
                    // Missing location values become zeros: no fix gives gps (0.0, 0.0), satCount
                    // 0 and accuracy 0f; satCount is read from the location extras key
                    // satellites_fix.
                    val data = EmergencyEventData(
                            type = emergencyType,
                            gps = EmergencyEventData.Gps(location?.latitude ?: 0.0, location?.longitude ?: 0.0),
                            satCount = location?.extras?.getInt("satellites_fix") ?: 0,
                            accuracy = location?.accuracy ?: 0f,
                            indoor_position = indoorPosition)
                    pending = EmergencyEvent(data)
                    // Published before the request, so a stopEmergency call made meanwhile can
                    // clear it, which the success handler then detects.
                    emergency = pending
                    Logger.i { "startEmergency type=$emergencyType" }
                    // switchMap drops an unfinished start request if the web service source emits
                    // again; a failed start is resubscribed through repeatIn(seconds = 1, times =
                    // TIMES_REPEAT).
                    webService
                            .emergencyRequests
                            .startEmergency(pending!!)
                            .retryWhen(repeatIn(seconds = 1, times = TIMES_REPEAT))
                }
                .subscribe({
                    if (it.success) {
                        // Writes the gateway id onto the event object itself, so the field sees
                        // the id too if it still points at this event.
                        pending?.event?.id = it.emergencyId
                        Logger.i { "startEmergency success eventId=${pending?.event?.id}" }
                        // If stopEmergency cleared the field, or a newer start replaced it, while
                        // this request was in flight, this event is obsolete and is stopped now
                        // that it has an id.
                        if (emergency !== pending) pending?.let { event ->
                            gatewayHelper.wt()
                                    .flatMap { webService -> webService.emergencyRequests.stopEmergency(event).retryWhen(repeatIn(seconds = 1, times = TIMES_REPEAT)) }
                                    .subscribe({ res -> Logger.i { "stopEmergency success=${res.success} message=${res.message}" } },
                                            { err -> Logger.i { "stopEmergency exception: ${err.message}" } })
                        }
                    }
                }, {
                    // A start that still fails after its retries leaves no event to stop.
                    emergency = null
                    Logger.i { "startEmergency exception: ${it.message}" }
                })
                .toDisposer()
    }

    private fun sendEmergencyOutsideOnline(emergencyType: EmergencyEventType,
                                           lwpUserProperties: LwpUserProperties) {
        Logger.i { "sendEmergencyOutsideOnline gsm=${lwpUserProperties.isPanicCallEnabled(emergencyType)} " +
                "sms=${lwpUserProperties.panicSmsEnabled} email=${lwpUserProperties.panicEmailEnabled} " }
        // Order of channels: SMS, then a call if it is enabled for this type, then the gateway
        // event, then e-mail.
        sendSmsOutside(emergencyType, lwpUserProperties) // 1
        if (lwpUserProperties.isPanicCallEnabled(emergencyType)) {
            sendCallOutside(emergencyType, lwpUserProperties) // 2
        }
        sendEmergencyInsideOnline(emergencyType) // 3
        sendEmailOutside(emergencyType, lwpUserProperties) // 4
    }

    /**
     * Sends only when panicEmailEnabled; the body comes from EmergencyMessageConstructor with an
     * SmsMessageModifier for the type's subtype, built the same way as the SMS text.
     */
    private fun sendEmailOutside(emergencyType: EmergencyEventType,
                                 userProperties: LwpUserProperties) {
        emergencyCallFeature.use {
            val subtype = MessageSubtype.convert(emergencyType)
            val messageConstructor = EmergencyMessageConstructor(context)
            if (userProperties.panicEmailEnabled) {
                Logger.i { "sendEmailOutside connected=true" }
                val modifier = SmsMessageModifier(subtype, context)
                it.sendNewEmergency(emergencyType,
                        EmailEmergencySender(context, userProperties.panicEmailAdress, messageConstructor.getMessage(modifier)))
            }
        }
    }

    /**
     * Sends only when panicSmsEnabled; a null emergencySmsPhone is passed on as an empty string.
     */
    private fun sendSmsOutside(emergencyType: EmergencyEventType,
                               userProperties: LwpUserProperties) {
        emergencyCallFeature.use {
            val subtype = MessageSubtype.convert(emergencyType)
            val messageConstructor = EmergencyMessageConstructor(context)
            if (userProperties.panicSmsEnabled) {
                Logger.i { "sendSmsOutside" }
                val modifier = SmsMessageModifier(subtype, context)
                it.sendNewEmergency(emergencyType,
                        SmsEmergencySender(context, userProperties.emergencySmsPhone ?: "", messageConstructor.getMessage(modifier)))
            }
        }
    }

    /**
     * Checks only panicCallEnabled, not the per-type isPanicCallEnabled that the online path
     * checks before calling this.
     */
    private fun sendCallOutside(emergencyType: EmergencyEventType,
                                userProperties: LwpUserProperties) {
        emergencyCallFeature.use {
            if (userProperties.panicCallEnabled) {
                Logger.i { "sendCallOutside" }
                it.sendNewEmergency(emergencyType, PhoneEmergencySender(context, userProperties.panicPhoneNumber))
            }
        }
    }

    /**
     * Offline variant: no gateway event and no e-mail, only SMS and call, each gated by its own
     * flag; it is skipped without properties or in PTT mode.
     */
    @Synchronized
    fun startComplexOutsideEmergencyOffline(type: EmergencyEventType,
                                            lwpUserProperties: LwpUserProperties?) {
        Logger.i { "startComplexOutsideEmergencyOffline type=$type" }
        if (lwpUserProperties != null && !Settings(context).isAppModePTT) {
            sendSmsOutside(type, lwpUserProperties)
            sendCallOutside(type, lwpUserProperties)
        }
    }

    @Synchronized
    override fun stopEmergency() {
        Logger.i { "stopEmergency eventId=${emergency?.event?.id}" }
        // Captures the current event before the field is cleared below, so the stop request,
        // retried like the start, still targets it.
        this.emergency?.let { gatewayHelper.wt()
                .flatMap { webService ->
                    webService
                            .emergencyRequests
                            .stopEmergency(it)
                            .retryWhen(repeatIn(seconds = 1, times = TIMES_REPEAT))
                }
                .subscribe({
                    Logger.i { "stopEmergency success=${it.success} message=${it.message}" }
                }, {
                    it.printStackTrace()
                    Logger.i { "stopEmergency exception: ${it.message}" }
                }) }
        // Cleared at once rather than after the gateway replies, so an in-flight start sees the
        // change and stops its own event on success.
        emergency = null
    }

    /**
     * Hands the LWP send of this type to the emergency call feature; no gateway event is created
     * here.
     */
    override fun sendEmergency(type: EmergencyEventType) {
        Logger.i { "sendEmergency LWP type=$type" }
        emergencyCallFeature.use {
            it.sendEmergency(type)
        }
    }

    companion object {
        /**
         * Passed as times to repeatIn for the retried gateway start and stop requests.
         */
        const val TIMES_REPEAT = 3L
    }
}
