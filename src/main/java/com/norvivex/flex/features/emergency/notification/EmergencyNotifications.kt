/*
 * Builds the notifications for emergency events: a plain emergency alert, an incoming
 * video-emergency alert, and two ongoing deferred-call notifications that each have a cancel
 * action. Each nested builder extends the shared NotificationBuilder on one channel id and
 * collects its values through chained setters. In build() it first applies its own icon, texts and
 * PendingIntent to itself, then returns super.build(). Callers must set title, and text where the
 * builder has it, before build(), because those fields are lateinit and reading them unset throws.
 * Each tap or action starts an activity in a fresh task, with a "feature" extra naming the feature
 * class to open.
 */
package com.norvivex.flex.features.emergency.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.emergency.view.IncomingEmergencyVideo
import com.norvivex.flex.features.emergency_journal.EmergencyJournalFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.transfer.notification.NotificationBuilder
import com.norvivex.flex.service.model.User

class EmergencyNotifications {
    companion object {
        /**
         * All four builders pass this channel id to the base constructor, and the deferred
         * builders also set it again explicitly.
         */
        const val NOTIFICATION_CHANNEL_ID = "norvivex"
    }

    /**
     * Plain emergency alert. Tapping it opens MainDrawerActivity on the emergency journal feature,
     * and auto-cancel then removes the notification.
     */
    class EmergencyNotificationBuilder(context: Context) : NotificationBuilder(context, NOTIFICATION_CHANNEL_ID) {
        /**
         * Stays -1 until id() is called; only this class can write it.
         */
        var id: Int = -1
            private set
        private lateinit var title: String
        private lateinit var text: String

        override fun id(id: Int): EmergencyNotificationBuilder {
            this.id = id
            return this
        }

        fun title(title: String): EmergencyNotificationBuilder {
            this.title = title
            return this
        }

        fun text(text: String): EmergencyNotificationBuilder {
            this.text = text
            return this
        }

        @SuppressLint("RestrictedApi")
        override fun build(): Notification {
            // The returned builder is ignored because createNotification mutates this builder. It
            // must run before super.build() so that the icon, texts and intent are part of the
            // built Notification.
            createNotification(mContext, title, text)
            return super.build()
        }

        private fun createNotification(context: Context, title: String, text: String): NotificationCompat.Builder {
            Logger.d { "createNotification Emergency" }

            // Request code 78940 is used with FLAG_UPDATE_CURRENT, so a later build updates the
            // extras of an existing matching PendingIntent instead of creating a second one.
            // CLEAR_TASK together with NEW_TASK starts the activity in a fresh task.
            return setSmallIcon(R.drawable.ic_notif_loneworker)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(
                            PendingIntent.getActivity(context, 78940, Intent(context, MainDrawerActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("feature", EmergencyJournalFeature::class.java.canonicalName)
                                    , PendingIntent.FLAG_UPDATE_CURRENT)
                    ).setAutoCancel(true)
        }
    }

    /**
     * Incoming video-emergency alert. It only gets content when the user passed to user() is
     * marked as a video emergency.
     */
    class VideoEmergencyNotificationBuilder(context: Context) : NotificationBuilder(context, NOTIFICATION_CHANNEL_ID) {
        var id: Int = -1
            private set
        /**
         * Null by default. A null user takes the same path as a non-video user, so build() then
         * adds no content of its own.
         */
        private var user: User? = null
        private lateinit var title: String
        private lateinit var text: String

        override fun id(id: Int): VideoEmergencyNotificationBuilder {
            this.id = id
            return this
        }

        fun user(user: User?): VideoEmergencyNotificationBuilder {
            this.user = user
            return this
        }

        fun title(title: String): VideoEmergencyNotificationBuilder {
            this.title = title
            return this
        }

        fun text(text: String): VideoEmergencyNotificationBuilder {
            this.text = text
            return this
        }

        @SuppressLint("RestrictedApi")
        override fun build(): Notification {
            createNotification(mContext, user, title, text)
            return super.build()
        }

        private fun createNotification(context: Context, user: User?, title: String, text: String): NotificationCompat.Builder {
            // Looked up on every build. If it is null, the bridge check is skipped and the video
            // alert is still filled in.
            val channelManager = ServiceManagers.get<ChannelManager>(ChannelManager::class.java)
            if (user?.isVideoEmergency == true) {

                // Если пошла трансляция в мосту, видео уведомление не отображаем
                if (channelManager != null) {
                    val channel = channelManager.currentChannel
                    if (channel != null) {
                        if (channel.isBridge) {
                            // Returns with nothing set, so super.build() still runs on whatever
                            // was configured earlier.
                            return this
                        }
                    }
                }
                Logger.d { "createNotification EmergencyVideo" }
                // The text value is a format argument to the emergency_video string, not shown as
                // is. The request code is the same as the plain alert's, but the target activity
                // differs, so the two PendingIntents do not match. Unlike the plain alert, no
                // auto-cancel is set.
                return setSmallIcon(R.drawable.ic_notif_loneworker)
                        .setContentTitle(title)
                        .setContentText(context.getString(R.string.emergency_video, text))
                        .setContentIntent(
                                PendingIntent.getActivity(context, 78940, Intent(context, IncomingEmergencyVideo::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra("feature", EmergencyJournalFeature::class.java.canonicalName)
                                        , PendingIntent.FLAG_UPDATE_CURRENT)
                        )
            } else {
                // Non-video users get no icon, title or text from this builder.
                return this
            }
        }
    }

    /**
     * Ongoing notification for a deferred emergency call. Because of setOngoing(true), the user
     * cannot swipe it away and must use its cancel action or wait for the app to remove it.
     */
    class DeferredEmergencyNotificationBuilder(context: Context) : NotificationBuilder(context, NOTIFICATION_CHANNEL_ID) {
        var id: Int = -1
            private set
        private lateinit var title: String

        override fun id(id: Int): DeferredEmergencyNotificationBuilder {
            this.id = id
            return this
        }

        fun title(title: String): DeferredEmergencyNotificationBuilder {
            this.title = title
            return this
        }

        @SuppressLint("RestrictedApi")
        override fun build(): Notification {
            createNotification(mContext, title)
            return super.build()
        }

        private fun createNotification(context: Context, title: String): NotificationCompat.Builder {
            // The cancel action reopens MainDrawerActivity on the emergency call feature. Its
            // request code 78743 is also put in the repeat_emergency_call extra, so the receiving
            // screen gets the same number the PendingIntent was registered with.
            return getDeferredNotificationBuilder(title)
                    .setContentText(context.resources.getText(R.string.emergency_call_deferred_title))
                    .addAction(R.drawable.ic_notif_loneworker, context.resources.getString(R.string.cancel), PendingIntent.getActivity(context, 78743, Intent(context, MainDrawerActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("feature", EmergencyCallFeature::class.java.canonicalName)
                            .putExtra("repeat_emergency_call", 78743)
                            , PendingIntent.FLAG_UPDATE_CURRENT))
        }

        @SuppressLint("ObsoleteSdkInt")
        private fun getDeferredNotificationBuilder(title: String): NotificationCompat.Builder {
            // Applies the deferred look to this builder and returns this; title must already be
            // set. The channel id is set again here on top of the constructor argument.
            setSmallIcon(R.drawable.ic_notif_deferred_emergency)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
            // Priority and lock-screen visibility are applied only on API levels that have them.
            // VISIBILITY_PUBLIC shows the full content on a locked screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            }
            return this
        }
    }

    /**
     * Same as the deferred builder above except for request code 78145. That code keeps this
     * cancel PendingIntent separate from the other one, which has the same target and flags, and
     * it is echoed in the repeat_emergency_call extra.
     */
    class LwpDeferredEmergencyNotificationBuilder(context: Context) : NotificationBuilder(context, NOTIFICATION_CHANNEL_ID) {
        var id: Int = -1
            private set
        private lateinit var title: String

        override fun id(id: Int): LwpDeferredEmergencyNotificationBuilder {
            this.id = id
            return this
        }

        fun title(title: String): LwpDeferredEmergencyNotificationBuilder {
            this.title = title
            return this
        }

        @SuppressLint("RestrictedApi")
        override fun build(): Notification {
            createNotification(mContext, title)
            return super.build()
        }

        private fun createNotification(context: Context, title: String): NotificationCompat.Builder {
            // notification is this builder itself, so chaining on it changes this, and returning
            // it is the same as returning this.
            val notification = getDeferredNotificationBuilder(title)
            notification.setContentText(context.resources.getText(R.string.emergency_call_deferred_title))
                    .addAction(R.drawable.ic_notif_loneworker, context.resources.getString(R.string.cancel), PendingIntent.getActivity(context, 78145, Intent(context, MainDrawerActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("feature", EmergencyCallFeature::class.java.canonicalName)
                            .putExtra("repeat_emergency_call", 78145)
                            , PendingIntent.FLAG_UPDATE_CURRENT))
            return notification
        }

        @SuppressLint("ObsoleteSdkInt")
        private fun getDeferredNotificationBuilder(title: String): NotificationCompat.Builder {
            // Copy of the deferred look: ongoing, default priority and public visibility on the
            // channel id.
            setSmallIcon(R.drawable.ic_notif_deferred_emergency)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            }
            return this
        }
    }
}
