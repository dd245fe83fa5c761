package com.norvivex.flex.service.managers.transfer.notification

import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * A NotificationCompat.Builder for one channel that also takes the id of the notification it
 * builds; subclasses set their content from that id in build().
 */
abstract class NotificationBuilder(context: Context, channelId: String)
    : NotificationCompat.Builder(context, channelId) {

    abstract fun id(id: Int): NotificationBuilder
}
