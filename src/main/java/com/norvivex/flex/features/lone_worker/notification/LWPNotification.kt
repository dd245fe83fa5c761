/*
 * Shows, replaces or removes one ongoing lone-worker status notification, and vibrates the device
 * on every update. The builder is created once in init and reused, so each update only changes its
 * text before posting under the fixed id. That id is also passed to ConnectionManager when that
 * manager is available.
 */
package com.norvivex.flex.features.lone_worker.notification

import android.app.NotificationManager
import android.content.Context
import android.content.res.Resources
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import com.norvivex.flex.R
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager

class LWPNotification(context: Context) {

    companion object {
        var LWP_NOTIFICATION_ID = 239
            private set
        var VIBRO_DURATION = 250
            private set
    }

    private val vibrator: Vibrator
    private val builder: NotificationCompat.Builder
    private val resources: Resources
    private val notificationManager: NotificationManager

    init {
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // On Android 8 and later, a notification whose "norvivex" channel has not been created is
        // not shown.
        builder = NotificationCompat.Builder(context, "norvivex")
            .setSmallIcon(R.drawable.ic_notif_loneworker)
            .setContentTitle(context.getString(R.string.lwp_settings_status))
            .setChannelId("norvivex")
            .setGroup("norvivex_lwp")

        // The safe call skips registration when no ConnectionManager is returned.
        ServiceManagers.get(ConnectionManager::class.java)?.registerNotification(LWP_NOTIFICATION_ID)

        resources = context.resources
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun update(stringId: Int) {
        // A positive id posts ongoing text made of the status title followed by the given string.
        // Exactly -1 cancels the notification. Zero and other negative values leave it unchanged.
        if (stringId > 0) {
            builder.setContentText(resources.getString(R.string.lwp_settings_status) + resources.getString(stringId))
            builder.setOngoing(true)
            notificationManager.notify(LWP_NOTIFICATION_ID, builder.build())
        } else if (stringId == -1) {
            notificationManager.cancel(LWP_NOTIFICATION_ID)
        }
        // Vibrates for every stringId, including values that neither post nor cancel.
        vibrator.vibrate(VIBRO_DURATION.toLong())
    }
}
