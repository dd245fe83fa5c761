package com.norvivex.flex.features.emergency.notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.transfer.IdPool
import com.norvivex.flex.service.model.User

class EmergencyNotification(context: Context)
{
    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * One manager and id pool per instance; every show and delete below goes through
     * emergencyNotificationManager.
     */
    private val emergencyNotificationManager = EmergencyNotificationManager(notificationManager,
                                                                            IdPool())

    /**
     * Show emergency notification.
     * @param context application [Context]
     * @param userId user ID
     * @param title emergency title
     * @param text emergency text
     */
    fun showEmergency(context: Context,
                      userId: Int,
                      title: String,
                      text: String)
    {
        Logger.d { "showEmergency userId=$userId" }

        // The user id is set as the builder id and reused as the key below.
        val builder = EmergencyNotifications.EmergencyNotificationBuilder(context)
            .id(userId)
            .title(title)
            .text(text)

        emergencyNotificationManager.createAndShowNotification(builder.id, builder)
    }

    /**
     * Show video emergency notification.
     * @param context application [Context]
     * @param user user
     * @param title emergency title
     * @param text emergency text
     */
    fun showEmergencyVideo(context: Context,
                           user: User?,
                           title: String,
                           text: String)
    {
        // ServiceManagers.get may return null; a null manager or channel counts as not bridge, so
        // a non-null user with isVideoEmergency is enough to show it.
        val channelManager = ServiceManagers.get(ChannelManager::class.java)

        // do not show video notification if current channel is bridge
        if (user != null && user.isVideoEmergency
            && channelManager?.currentChannel?.isBridge != true)
        {
            Logger.d { "showEmergencyVideo userId=${user.id}" }

            val builder = EmergencyNotifications.VideoEmergencyNotificationBuilder(context)
                .id(user.id)
                .user(user)
                .title(title)
                .text(text)

            emergencyNotificationManager.createAndShowNotification(builder.id, builder)
        }
    }

    /**
     * Show notification about deferred emergency notifications.
     * @param context application [Context]
     * @param event event data
     */
    fun showDeferredEmergencyNotification(context: Context,
                                          event: EmergencyEventData)
    {
        Logger.d { "showDeferredEmergencyNotification userId=${event.userId}" }

        // Deferred notifications use the fixed id -1 instead of a user id; the event's user id is
        // only logged.
        val builder = EmergencyNotifications.DeferredEmergencyNotificationBuilder(context)
            .id(-1)
            .title(event.type.getName(context.resources))

        emergencyNotificationManager.createAndShowNotification(builder.id, builder)
    }

    /**
     * Show notification about deferred LWP emergency notifications.
     * @param context application [Context]
     * @param event event data
     */
    fun showLwpDeferredEmergencyNotification(context: Context,
                                             event: EmergencyEventData)
    {
        Logger.d { "showLwpDeferredEmergencyNotification userId=${event.userId}" }

        // Uses the same id -1 as the plain deferred notification.
        val builder = EmergencyNotifications.LwpDeferredEmergencyNotificationBuilder(context)
            .id(-1)
            .title(event.type.getName(context.resources))

        emergencyNotificationManager.createAndShowNotification(builder.id, builder)
    }

    /**
     * Delete all notifications.
     */
    fun deleteAll()
    {
        Logger.d { "deleteAll" }

        // Called with no id, unlike the single-id deletes below.
        emergencyNotificationManager.cancel()
    }

    /**
     * Delete emergency notification.
     */
    fun deleteEmergency()
    {
        Logger.d { "deleteEmergency" }

        // The id is a fixed constant and does not depend on any user id.
        emergencyNotificationManager.cancel(78940)
    }

    /**
     * Delete video emergency [notification][Notification].
     */
    fun deleteVideoEmergency()
    {
        Logger.d { "deleteVideoEmergency" }

        emergencyNotificationManager.cancel(80000)
    }

    /**
     * Delete deferred emergency notification.
     */
    fun deleteDeferredEmergency()
    {
        Logger.d { "deleteDeferredEmergency" }

        emergencyNotificationManager.cancel(78743)
    }

    /**
     * Delete LWP emergency notification.
     */
    fun deleteLwpDeferredEmergency()
    {
        Logger.d { "deleteLwpDeferredEmergency" }

        emergencyNotificationManager.cancel(78145)
    }
}
