/*
 * Posts local Android notifications for task orders and sends update events to the shared
 * notification service. start must be called with a Context first. Before that call and after
 * stop, showNotification and the cancel helpers do nothing, because they act only through
 * mContext. Each posted order id is tracked in mNotificationsList, which is capped at ten, and
 * stop cancels every tracked id. The notification and audio managers are fetched lazily from
 * ServiceManagers on first use, and the !! throws if either is not registered.
 */
package com.norvivex.flex.features.emc

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.emc.entities.IOrder
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.notification.INotificationObserver
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager

class NotificationManager() {

    private var mContext : Context? = null
    private val mNotificationManager: NorvivexNotificationManager by lazy {
        ServiceManagers.get<NorvivexNotificationManager>(NorvivexNotificationManager::class.java)!!
    }

    private val mAudioManager : NorvivexAudioManager by lazy {
        ServiceManagers.get(NorvivexAudioManager::class.java)!!
    }

    /**
     * This class never assigns the observer; stop unregisters it from ServiceManagers when it is
     * set.
     */
    var mNotificationObserver: INotificationObserver? = null
    /**
     * Order ids of posted notifications, oldest first; checkAndUpdateNotificationList keeps at
     * most ten.
     */
    var mNotificationsList : MutableList<Int> = ArrayList()
    interface OnNotificationReceived {
        fun onNotificationReceived(orderId: Int, isIssueRemoved : Boolean)
    }

    fun start(context: Context) {
        mContext = context
    }

    /**
     * Title precedence: isReassigned overrides both other titles; otherwise isTaskRemoved chooses
     * the removed text over the new-task text.
     */
    fun showNotification(order : IOrder, isTaskRemoved: Boolean, isReassigned: Boolean) {
        mContext?.let {
            var title = if (isTaskRemoved) it.getString(R.string.task_removed) else it.getString(R.string.task_manager_new_task)

            if (isReassigned) {
                title = it.getString(R.string.task_manager_reassigned)
            }
            val notificationManager = it.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // The PendingIntent request code is the order id. With FLAG_UPDATE_CURRENT, a repeat
            // for the same order refreshes that intent's extras instead of creating a second
            // intent.
            val builder = NotificationCompat.Builder(it, "norvivex")
                .setAutoCancel(true)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notif_task_manager)
                .setContentIntent(
                    PendingIntent.getActivity(it,
                    checkAndUpdateNotificationList(order.id),
                    Intent(it, MainDrawerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                    putExtra(ID_CHANGED_TASK, order.id).
                    putExtra(IS_TASK_REMOVED, isTaskRemoved).
                    putExtra("feature", EmcFeature::class.java.canonicalName),
                    PendingIntent.FLAG_UPDATE_CURRENT))
            builder.setContentText(order.subject)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("norvivex")
                // Posted under tag "norvivex" and the order id. A cancel must give the same tag and
                // id to remove it.
                notificationManager.notify("norvivex", order.id, builder.build())
            } else {
                notificationManager.notify(order.id, builder.build())
            }
            // The sound plays on every post, including a repost for an order that is already
            // shown.
            mAudioManager.playDefaultNotification()
        }
    }

    /**
     * Called while the intent is being built, so the tracking list is updated before notify runs.
     * Returns id unchanged so it can serve as the request code.
     */
    private fun checkAndUpdateNotificationList(id:Int): Int {
        // A duplicate id is moved to the end of the list. It is removed here, its old notification
        // is cancelled by id, and it is re-added below.
        mNotificationsList.find { it == id }?.let {
            mNotificationsList.remove(it)
            mContext?.let {
                val notificationManager = it.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                notificationManager.cancel(id)
            }
        }

        // Example: ids 1 to 10 are tracked and id 11 arrives. Id 1 is cancelled and removed, then
        // 11 is appended, leaving ten. This check runs after a duplicate is removed, so a repeated
        // id never evicts another.
        if (mNotificationsList.size == 10) {
            mContext?.let {
                val notificationManager = it.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.cancel("norvivex", mNotificationsList[0])
                } else {
                    notificationManager.cancel(mNotificationsList[0])
                }
            }
            mNotificationsList.removeAt(0)
        }
        mNotificationsList.add(id)
        return id
    }

    /**
     * Tracked notifications are cancelled while mContext is still set, and only then is mContext
     * cleared. Clearing it first would make removeAllNotifications do nothing.
     */
    fun stop () {
        removeAllNotifications()
        mNotificationObserver?.let { ServiceManagers.unregisterObserver(it) }
        mContext = null
    }

    private fun removeAllNotifications() {
        mNotificationsList.forEach { notificationId ->
            mContext?.let {
                val notificationManager = it.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.cancel("norvivex", notificationId)
                } else {
                    notificationManager.cancel(notificationId)
                }
            }
        }
    }

    /**
     * Sends through the shared NorvivexNotificationManager, not the system tray. The order id goes
     * as a string under ISSUE_ID and msg under ISSUE_SUBJECT, and this call does not need start.
     */
    fun sendUpdateNotification(typeNotification: String, idOrder : Int, msg: String) {
        val body = HashMap<String, String>(2)
        body[ISSUE_ID] = idOrder.toString()
        body[ISSUE_SUBJECT] = msg
        mNotificationManager.sendNotificationAll(typeNotification, body)
    }

    companion object {
        const val TAG = "NotificationManager"
        const val ISSUE_ID = "ISSUE_ID"
        const val ISSUE_SUBJECT = "ISSUE_SUBJECT"
        const val CREATE_NEW_ISSUE_BROADCAST = "CREATE_NEW_ISSUE_BROADCAST"
        const val EDIT_EXIST_ISSUE_BROADCAST = "EDIT_EXIST_ISSUE_BROADCAST"
        const val REMOVE_ISSUE_BROADCAST = "REMOVE_ISSUE_BROADCAST"
        const val ID_CHANGED_TASK = "id_changed_task"
        const val IS_TASK_REMOVED = "is_task_removed"
    }
}
