package com.norvivex.flex.features.remote_audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager

class RemoteAudioIncomingAmbientNotification(val context: Context, val userId: Int)
{
    companion object {
        const val NOTIFICATION_ID_BASE = 3000
    }

    /**
     * One id per user, so notifications for different users coexist and hide cancels only this
     * one: user 7 gives 3007. The id is also the PendingIntent request code, which keeps each
     * user's intent separate under FLAG_UPDATE_CURRENT.
     */
    private val notificationId = NOTIFICATION_ID_BASE + userId

    private val userManager: UserManager by lazy {
        // Throws on first use if no UserManager is registered.
        ServiceManagers.get(UserManager::class.java)!!
    }


    fun show()
    {
        // Nothing is shown when the current user's "alntf" config is off.
        if (!userManager.currentUser.getBooleanConfig("alntf")) return

        // An unknown user shows no notification.
        userManager.getUser(userId)?.let { otherUser ->
            val builder = NotificationCompat.Builder(context, "norvivex")
                .setSmallIcon(R.drawable.ic_notif_mic)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentTitle("${otherUser.name} ${context.resources.getString(R.string.features_remoteaudio_notification_title)}")
            .setContentText(context.resources.getString(R.string.features_remoteaudio_notification_text))

            // Stop opens MainDrawerActivity in a new, cleared task with the feature name and user
            // id as extras.
            val action = builder.addAction(
                R.drawable.ic_notif_logout,
                context.resources.getString(R.string.features_remoteaudio_notification_stop),
                PendingIntent.getActivity(
                    context, notificationId,
                    Intent(context, MainDrawerActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("feature", RemoteAudioFeature::class.java.canonicalName)
                        .putExtra("selectUserId", userId),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            ).setChannelId("norvivex")
            // Create the notification channel on Android O and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later the channel must exist before notify, and its id must match the
                // builder's "norvivex". Creating an existing channel again does nothing.
                val channel = NotificationChannel("norvivex", "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT)
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            }
            builder.setOngoing(true)

            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.notify(notificationId, builder.build())
        }
    }

    /**
     * Cancelling is harmless when show posted nothing.
     */
    fun hide()
    {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(notificationId)
    }
}
