package com.norvivex.flex.features.emergency.notification

import android.app.Notification
import androidx.core.app.NotificationManagerCompat
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.service.managers.transfer.IdPool
import com.norvivex.flex.service.managers.transfer.notification.NotificationBuilder
import java.util.concurrent.ConcurrentHashMap

/** Управляет отображением и скрытием аварийных нотификаций. */
class EmergencyNotificationManager(
    private var notificationManager: NotificationManagerCompat?,
    private val idPool: IdPool,
) {
    private val emergencyNotifications = ConcurrentHashMap<Int, NotificationWrapper>()

    fun createAndShowNotification(
        id: Int,
        builder: NotificationBuilder,
    ) {
        Logger.d { "createAndShowNotification id=$id" }
        val tag = when (builder) {
            is EmergencyNotifications.EmergencyNotificationBuilder -> EMERGENCY_NOTIFICATION_TAG
            is EmergencyNotifications.VideoEmergencyNotificationBuilder -> VIDEO_EMERGENCY_NOTIFICATION_TAG
            is EmergencyNotifications.DeferredEmergencyNotificationBuilder -> DEFERRED_EMERGENCY_NOTIFICATION_TAG
            is EmergencyNotifications.LwpDeferredEmergencyNotificationBuilder -> LWP_DEFERRED_EMERGENCY_NOTIFICATION_TAG
            else -> error("Unknown emergency notification type")
        }
        val notification = builder.build()
        add(id, tag, notification)
    }

    private fun add(
        id: Int,
        tag: Int,
        notification: Notification,
    ) {
        when (tag) {
            // Обычные и видео-нотификации показываются под одним идентификатором на id
            EMERGENCY_NOTIFICATION_TAG, VIDEO_EMERGENCY_NOTIFICATION_TAG -> {
                emergencyNotifications[id] = NotificationWrapper(tag, notification)
                // Regular and video notifications share the same offset, so each id maps to one
                // platform notification: id 5 is shown as 78945. Showing a second one with the
                // same id replaces the first, both on screen and in the map.
                notificationManager?.notify(id + EMERGENCY_NOTIFICATION_TAG, notification)
            }

            DEFERRED_EMERGENCY_NOTIFICATION_TAG, LWP_DEFERRED_EMERGENCY_NOTIFICATION_TAG ->
                notificationManager?.notify(tag, notification)
        }
    }

    fun hideNotification(
        id: Int,
        tag: Int,
    ) {
        Logger.d { "hideNotification id=$id" }

        // With no notificationManager nothing is cancelled, the map entry stays and the id is not
        // returned to idPool.
        if (notificationManager != null) {
            remove(id, tag)
        }
    }

    private fun remove(
        id: Int,
        tag: Int,
    ) {
        when (tag) {
            EMERGENCY_NOTIFICATION_TAG, VIDEO_EMERGENCY_NOTIFICATION_TAG -> {
                emergencyNotifications.remove(id)
                notificationManager?.cancel(EMERGENCY_NOTIFICATION_TAG + id)
                // The id goes back to the pool only after its notification is cancelled.
                idPool.releaseId(id)
            }
            DEFERRED_EMERGENCY_NOTIFICATION_TAG, LWP_DEFERRED_EMERGENCY_NOTIFICATION_TAG ->
                notificationManager?.cancel(tag)
        }
    }

    fun cancel(tag: Int) {
        Logger.d { "cancel tag=$tag count=${emergencyNotifications.size}" }

        when (tag) {
            EMERGENCY_NOTIFICATION_TAG, VIDEO_EMERGENCY_NOTIFICATION_TAG ->
                emergencyNotifications
                    .filterValues { it.tag == tag }
                    .forEach { (id) -> remove(id, tag) }
            DEFERRED_EMERGENCY_NOTIFICATION_TAG, LWP_DEFERRED_EMERGENCY_NOTIFICATION_TAG -> remove(-1, tag)
        }
    }

    fun cancel() {
        Logger.d { "cancel" }

        // ConcurrentHashMap iteration tolerates the removals made inside hideNotification.
        emergencyNotifications.forEach { (id) ->
            hideNotification(id, EMERGENCY_NOTIFICATION_TAG)
        }
        emergencyNotifications.forEach { (id) ->
            hideNotification(id, VIDEO_EMERGENCY_NOTIFICATION_TAG)
        }
        hideNotification(-1, DEFERRED_EMERGENCY_NOTIFICATION_TAG)
        hideNotification(-1, LWP_DEFERRED_EMERGENCY_NOTIFICATION_TAG)
    }

    data class NotificationWrapper(
        val tag: Int,
        val notification: Notification,
    )

    companion object {
        const val EMERGENCY_NOTIFICATION_TAG = 78940
        const val VIDEO_EMERGENCY_NOTIFICATION_TAG = 80000
        const val DEFERRED_EMERGENCY_NOTIFICATION_TAG = 78743
        const val LWP_DEFERRED_EMERGENCY_NOTIFICATION_TAG = 78145
    }
}
