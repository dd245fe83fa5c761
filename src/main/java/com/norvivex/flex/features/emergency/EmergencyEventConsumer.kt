/*
 * Turns each incoming emergency event into a notification. The event text is built from resources,
 * and the notification text is the reporting user's name when a user manager finds that user. A
 * user flagged isVideoEmergency gets the video notification unless the current channel is a
 * bridge. In every other case, a standard emergency notification appears only while the emergency
 * journal is not started.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.emergency.model.toString

import io.reactivex.functions.Consumer

class EmergencyEventConsumer(
        private val feature: EmergencyCallFeature
) : Consumer<EmergencyEventData> {

    override fun accept(eventData: EmergencyEventData) {
        Logger.d { "emergencyEventData isEmergencyJournalStarted=${feature.emergencyJournalStarted}" }

        val eventText = eventData.toString(feature.context!!.resources)
        // Defaults to the event text, so a missing user manager or unknown user still yields
        // readable notification text.
        var notificationText = eventText
        val userManager = feature.userManager
        if (userManager != null) {
            val user = userManager.getUser(eventData.userId!!)
            notificationText = user?.name ?: notificationText
        }

        val user = if (userManager != null) userManager.getUser(eventData.userId!!) else null
        if (user != null && user.isVideoEmergency) {
            val channelManager = feature.channelManager
            val currentChannel = channelManager?.currentChannel
            // show emergency video unless the current channel is a bridge
            if (channelManager == null || currentChannel == null || !currentChannel.isBridge) {
                feature.emergencyNotification!!.showEmergencyVideo(
                        feature.context!!, user, notificationText, eventText
                )
                // Returning here keeps a video user from also receiving the standard notification.
                return
            }
        }

        // A video user on a bridge channel falls through to here as well.
        if (!feature.emergencyJournalStarted) {
            feature.emergencyNotification!!.showEmergency(
                    feature.context!!, eventData.userId!!, notificationText, eventText
            )
        }
    }
}
