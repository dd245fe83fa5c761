/*
 * Turns user action journal items into missed-call notifications on their own high-importance
 * channel, which is created when the object is built. showUnreadNotifications first clears the id
 * block. It then posts either one notification per item or, at ten or more items, a single summary
 * with the count. Each notification has broadcast intents to mark it read or to call the sender
 * back, and a tap opens the missed-calls history. Notification ids rotate through a fixed block of
 * ten, so newer notifications overwrite older ones.
 */
package com.norvivex.flex.features.uaj

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalItem
import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.history_list.HistoryListFeature
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.user.UserManager

import java.text.SimpleDateFormat
import java.util.Locale

class UserActionMissedCallsNotificator(
    private val ctx: Context,
    private val userManager: UserManager,
    private val notificationManager: NotificationManager,
    private val audioManager: NorvivexAudioManager
) : IUserActionMissedCallsNotificator {
    // Ids cycle within NOTIFICATION_TAG until NOTIFICATION_TAG + NOTIFICATION_MAX - 1
    private var notificationId: Int = NOTIFICATION_TAG
        set(value) {
            // Worked example: from 11509, an increment gives 11510; 11510 % 11500 = 10 and 10 % 10
            // = 0, so the id wraps to 11500. The first increment after construction yields 11501.
            field = value % NOTIFICATION_TAG % NOTIFICATION_MAX + NOTIFICATION_TAG
        }

    private val dateFormat = SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.ENGLISH)

    init {
        // Runs before any notify call, so the missed-calls channel exists when the first
        // notification is posted.
        createNotificationChannel()
    }

    override fun showUnreadNotifications(journalItems: List<UserActionJournalItem>?) {
        // A null list does nothing and leaves existing notifications showing, while an empty list
        // still clears them.
        journalItems ?: return

        hideAllNotifications()

        // E.g. 9 items post 9 notifications in reversed list order, while 10 or more post only the
        // summary carrying the count.
        if (journalItems.size < NOTIFICATION_MAX)
            journalItems.reversed().forEach { createNotification(it) }
        else
            createNotificationSummary(journalItems.size)
    }

    override fun hideAllNotifications() {
        // The range is inclusive and cancels 11500 through 11510, which covers every id the
        // rotating setter can produce.
        for (i in NOTIFICATION_TAG..NOTIFICATION_TAG + NOTIFICATION_MAX)
            notificationManager.cancel(i)
    }

    override fun hideNotification(notificationId: Int) {
        notificationManager.cancel(notificationId)
    }

    private fun createNotification(ua: UserActionJournalItem) {
        // Each early return comes before notificationId is incremented. Items with an unmapped
        // type, no sender, an unknown user or no name therefore post nothing and use up no id.
        val actionType = StringToUserActionType.sMap[ua.type] ?: return
        val fromUser = ua.fromUser ?: return

        val user = userManager.getUser(fromUser) ?: return
        val username = user.name ?: return

        val notifTitle = ctx.resources.getString(actionType.resourceTextId) + " " + username
        val notifContent = dateFormat.format(ua.createdAt)

        // Incremented before the intents are built, so their extras and request codes carry the
        // same id that notify uses.
        notificationId++

        val dismissIntent = Intent(UserActionJournalFeature.MARK_AS_READ)
        dismissIntent.putExtra(EXTRA_JOURNAL_ID, ua.id)
        dismissIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId)

        // Uses the same request code as the callback intent below, but the different actions keep
        // them separate PendingIntents. Because request codes differ per notification,
        // FLAG_UPDATE_CURRENT does not overwrite another visible item's extras.
        val dismissPendingIntent = PendingIntent.getBroadcast(
            ctx,
            notificationId + 10,
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val callbackIntent = Intent(UserActionJournalFeature.SEND_CALL_BACK)
        callbackIntent.putExtra(EXTRA_JOURNAL_ID, ua.id)
        callbackIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        callbackIntent.putExtra(EXTRA_CALL_BACK_USER_ID, fromUser)

        val callbackPendingIntent = PendingIntent.getBroadcast(
            ctx,
            notificationId + 10,
            callbackIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The "norvivex" channel given here is replaced by the following setChannelId call.
        val notificationBuilder = NotificationCompat.Builder(ctx, "norvivex")
            .setChannelId(MISSED_CHANNEL_ID)
            .setGroup(TAG)
            .setContentTitle(notifTitle)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setSummaryText(username)
                    .bigText(notifContent)
            )
            .setSmallIcon(actionType.resourceNotifIconId)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    ctx,
                    notificationId,
                    Intent(ctx, MainDrawerActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(
                            "feature",
                            HistoryListFeature::class.java.canonicalName
                        )
                        .putExtra(
                            EXTRA_TOGGLE_MISSED,
                            true
                        ),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setDeleteIntent(dismissPendingIntent)
            .addAction(
                android.R.drawable.ic_notification_clear_all,
                ctx.resources.getString(R.string.uaj_notification_mark_read),
                dismissPendingIntent
            )

        if (individualCallPossible(fromUser))
            notificationBuilder.addAction(
                R.drawable.ic_history_out_call,
                ctx.resources.getString(R.string.uaj_notification_callback),
                callbackPendingIntent
            )

        // The sound plays once per posted notification, so a batch of nine items plays it nine
        // times.
        audioManager.playDefaultNotification()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * True only when both the current user and the caller allow individual calls. An unknown
     * caller gives null, which fails the == true check.
     */
    private fun individualCallPossible(calledUserId: Int): Boolean =
        userManager.currentUser.isAllowIndividualCall && userManager.getUser(calledUserId)
            ?.isAllowIndividualCall == true

    private fun createNotificationSummary(count: Int) {
        notificationId++

        val notifTitle = ctx.resources.getString(R.string.uaj_multiple_calls_missed) + " " + count

        // Carries only the notification id and no journal id, because this single entry covers
        // every unread item at once.
        val dismissIntent = Intent(UserActionJournalFeature.MARK_ALL_AS_READ)
        dismissIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId)

        val dismissPendingIntent = PendingIntent.getBroadcast(
            ctx,
            notificationId + 10,
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationBuilder = NotificationCompat.Builder(ctx, "norvivex")
            .setChannelId(MISSED_CHANNEL_ID)
            .setGroup(TAG)
            .setContentTitle(notifTitle)
            .setSmallIcon(R.drawable.ic_notif_history_in_call_missed)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    ctx,
                    notificationId,
                    Intent(ctx, MainDrawerActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(
                            "feature",
                            HistoryListFeature::class.java.canonicalName
                        )
                        .putExtra(
                            EXTRA_TOGGLE_MISSED,
                            true
                        ),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setDeleteIntent(dismissPendingIntent)
            .addAction(
                android.R.drawable.ic_notification_clear_all,
                ctx.resources.getString(R.string.uaj_notification_mark_read),
                dismissPendingIntent
            )

        audioManager.playDefaultNotification()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH

            val notificationChannel = NotificationChannel(MISSED_CHANNEL_ID, "Missed calls channel", importance)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    companion object {
        /**
         * Used as the group key, so individual and summary notifications fall into one group.
         */
        private val TAG = UserActionMissedCallsNotificator::class.java.simpleName

        private const val NOTIFICATION_TAG = 11500
        private const val NOTIFICATION_MAX = 10

        const val MISSED_CHANNEL_ID = "norvivex_missed"

        /**
         * These keys are written into the broadcast and activity intents, and whoever reads them
         * must use the same strings.
         */
        const val EXTRA_JOURNAL_ID = "journalId"
        const val EXTRA_NOTIFICATION_ID = "notificationId"
        const val EXTRA_CALL_BACK_USER_ID = "callBackUserId"
        const val EXTRA_TOGGLE_MISSED = "toMissedCalls"
    }
}
