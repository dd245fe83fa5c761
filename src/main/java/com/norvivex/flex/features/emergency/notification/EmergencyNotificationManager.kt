/*
 * Shows and hides emergency notifications through an optional NotificationManagerCompat, picking a
 * numeric tag from the builder's type. Regular and video notifications are tracked in a concurrent
 * map under id plus tag, which is also their platform id, and their ids go back to the IdPool on
 * removal. Deferred and LWP deferred notifications are posted under the tag alone and are not
 * tracked.
 */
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
    /**
     * Holds only regular and video notifications; the wrapper keeps the tag so cancel(tag) can
     * select one kind.
     */
    private val emergencyNotifications = ConcurrentHashMap<Int, NotificationWrapper>()

    fun createAndShowNotification(
        id: Int,
        builder: NotificationBuilder,
    ) {
        Logger.d { "createAndShowNotification id=$id" }
        // The builder's concrete type picks the tag; any other builder throws
        // IllegalStateException before build() runs, so nothing is shown or stored.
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
            // Обычные и видео-нотификации показываются под своим идентификатором на id
            EMERGENCY_NOTIFICATION_TAG, VIDEO_EMERGENCY_NOTIFICATION_TAG -> {
                emergencyNotifications[id + tag] = NotificationWrapper(tag, notification)
                // Each kind adds its own tag, so a regular and a video notification of the same id
                // are two platform notifications: id 5 is shown as 78945 and 80005. Showing the
                // same kind again for that id replaces it, both on screen and in the map.
                notificationManager?.notify(id + tag, notification)
            }

            // Deferred kinds ignore id and skip the map, so posting one replaces the previous one
            // of the same kind.
            DEFERRED_EMERGENCY_NOTIFICATION_TAG, LWP_DEFERRED_EMERGENCY_NOTIFICATION_TAG ->
                notificationManager?.notify(tag, notification)
        }
    }

    fun hideNotification(
        id: Int,
        tag: Int,
    ) {
        Logger.d { "hideNotification id=$id" }

        // With no manager nothing is removed: map entries and pooled ids stay in place.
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
                emergencyNotifications.remove(id + tag)
                notificationManager?.cancel(tag + id)
                // Only these kinds return their id to the pool; deferred removal leaves the pool
                // untouched.
                idPool.releaseId(id)
            }
            DEFERRED_EMERGENCY_NOTIFICATION_TAG, LWP_DEFERRED_EMERGENCY_NOTIFICATION_TAG ->
                notificationManager?.cancel(tag)
        }
    }

    fun cancel(tag: Int) {
        Logger.d { "cancel tag=$tag count=${emergencyNotifications.size}" }

        when (tag) {
            // filterValues copies the matching entries, and key - tag recovers the id, e.g. 78945
            // - 78940 = 5. This calls remove directly, so entries and ids are cleared even when
            // notificationManager is null.
            EMERGENCY_NOTIFICATION_TAG, VIDEO_EMERGENCY_NOTIFICATION_TAG ->
                emergencyNotifications
                    .filterValues { it.tag == tag }
                    .forEach { (key) -> remove(key - tag, tag) }
            // -1 is passed because the deferred branch of remove ignores the id.
            DEFERRED_EMERGENCY_NOTIFICATION_TAG, LWP_DEFERRED_EMERGENCY_NOTIFICATION_TAG -> remove(-1, tag)
        }
    }

    fun cancel() {
        Logger.d { "cancel" }

        // Unlike cancel(tag), this goes through hideNotification, so nothing is removed while
        // notificationManager is null.
        emergencyNotifications.filterValues { it.tag == EMERGENCY_NOTIFICATION_TAG }.forEach { (key) ->
            hideNotification(key - EMERGENCY_NOTIFICATION_TAG, EMERGENCY_NOTIFICATION_TAG)
        }
        emergencyNotifications.filterValues { it.tag == VIDEO_EMERGENCY_NOTIFICATION_TAG }.forEach { (key) ->
            hideNotification(key - VIDEO_EMERGENCY_NOTIFICATION_TAG, VIDEO_EMERGENCY_NOTIFICATION_TAG)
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
