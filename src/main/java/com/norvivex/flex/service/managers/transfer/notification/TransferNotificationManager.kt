/*
 * Posts, tracks and cancels transfer notifications keyed by ids drawn from an IdPool. Each posted
 * Notification is cached in a map by pool id and sent to the platform under that id plus a fixed
 * offset. Hiding cancels it and returns the id to the pool, while releasing returns the id without
 * touching the platform. Channels are created only when a platform manager is set through
 * setNotificationManager.
 */
package com.norvivex.flex.service.managers.transfer.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log

import com.norvivex.flex.service.managers.transfer.IdPool

import java.util.concurrent.ConcurrentHashMap

/**
 * The class [TransferNotificationManager].
 */
class TransferNotificationManager(
    private var notificationManager: NotificationManager?,
    private val idPool: IdPool) {

    companion object {

        val TAG: String = TransferNotificationManager::class.java.simpleName

        const val ATTACHMENT_NOTIF_CHANNEL_ID = "norvivex_attachments"
        const val DOWNLOAD_NOTIF_CHANNEL_ID = "norvivex_downloads"

        private const val NOTIFICATION_OFFSET: Int = 76
    }

    /**
     * Keyed by pool id, not by platform id; a concurrent map, so cancel can iterate it while
     * hideNotification removes entries.
     */
    private val notifications = ConcurrentHashMap<Int, Notification>()

    /**
     *
     * @param notificationManager [NotificationManager]
     */
    fun setNotificationManager(notificationManager: NotificationManager) {
        Log.d(TAG, "setNotificationManager $notificationManager")
        this.notificationManager = notificationManager
        createNotificationChannels()
    }

    /**
     *
     * @param id [Int]
     * @param builder [NotificationBuilder]
     */
    fun createAndShowNotification(id: Int, builder: NotificationBuilder) {
        Log.d(TAG, "TID=${Thread.currentThread().name} showNotification id=$id")
        val notification = builder.build()
        notifications[id] = notification
        // Pool id 3 is posted as platform id 79. With no platform manager, the notification is
        // cached but not shown.
        notificationManager?.notify(id + NOTIFICATION_OFFSET, notification)
    }

    /**
     *
     * @param id [Int]
     * @return [Notification]
     */
    fun getNotification(id: Int): Notification? = notifications[id]

    /**
     *
     * @param id [Int]
     */
    fun hideNotification(id: Int) {
        Log.d(TAG, "hideNotification id=$id")
        // Without a platform manager this does nothing, so the id is neither cancelled nor
        // returned to the pool.
        notificationManager?.let {
            notifications.remove(id)
            it.cancel(id + NOTIFICATION_OFFSET)
            idPool.releaseId(id)
        }
    }

    /**
     *
     * @param id [Int]
     */
    fun releaseNotification(id: Int) {
        Log.d(TAG, "releaseNotification id=$id")
        notifications.remove(id)
        idPool.releaseId(id)
    }

    /**
     * Hides every cached notification, which also returns each of their ids to the pool when a
     * platform manager is set.
     */
    fun cancel() {
        Log.d(TAG, "cancel")
        notifications.forEach {
            hideNotification(it.key)
        }
    }

    /**
     *
     * @return [Int]
     */
    fun getNewNotificationId(): Int = idPool.getId()

    private fun createNotificationChannels() {
        // Channels exist only from Android O (API 26) on; earlier versions post without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val downloadChannel = NotificationChannel(DOWNLOAD_NOTIF_CHANNEL_ID,
            "Download files channel",
            NotificationManager.IMPORTANCE_HIGH)

        val attachChannel = NotificationChannel(ATTACHMENT_NOTIF_CHANNEL_ID,
            "Download attachments channel",
            NotificationManager.IMPORTANCE_HIGH)

        notificationManager?.createNotificationChannel(downloadChannel)
        notificationManager?.createNotificationChannel(attachChannel)
    }
}
