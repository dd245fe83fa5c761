/*
 * Builds the Android notifications for a file transfer's lifecycle: an ongoing one while it runs,
 * one for an error or cancellation, and one each for a finished download and a finished upload.
 * Each nested builder gathers its values through chained setters, then build() applies them to the
 * inherited builder before the base build() makes the Notification. All four use the transfer id
 * both as the PendingIntent request code and as the "id" extra sent to TransferActionActivity,
 * which ties a cancel or dismiss back to the right transfer. Their String and File fields are
 * lateinit, so build() throws if a needed setter was not called first.
 */
package com.norvivex.flex.service.managers.transfer.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.norvivex.flex.R
import com.norvivex.flex.service.managers.transfer.TransferActionActivity
import java.io.File

/**
 * Groups the transfer notification builders. All four post to the "norvivex_downloads" channel and
 * use the transfer id as the PendingIntent request code.
 */
class TransferNotifications {

    /**
     * Ongoing notification for a running transfer with a Cancel action; title() and text() must be
     * called before build().
     */
    class TransferNotificationBuilder(context: Context) : NotificationBuilder(context, "norvivex_downloads") {
        private lateinit var title: String
        private lateinit var text: String
        private var id: Int = DEFAULT_ID
        private var isUpload: Boolean = false

        override fun id(id: Int): TransferNotificationBuilder {
            this.id = id

            return this
        }

        fun title(title: String): TransferNotificationBuilder {
            this.title = title

            return this
        }

        fun text(text: String): TransferNotificationBuilder {
            this.text = text

            return this
        }

        fun isUpload(isUpload: Boolean): TransferNotificationBuilder {
            this.isUpload = isUpload

            return this
        }

        /**
         * build() changes this same builder before calling super.build(), so building one instance
         * again, for example to refresh the text, reapplies the values on top of the earlier
         * state.
         */
        override fun build(): Notification {
            createNotification(mContext, id, title, text, isUpload)

            return super.build()
        }

        private fun createNotification(context: Context,
                                       tempId: Int,
                                       title: String,
                                       text: String,
                                       isUpload: Boolean): NotificationCompat.Builder {
            Log.d(TAG, "setup transfer notification tempId=$tempId")

            var builder = setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(if (isUpload) R.drawable.ic_notif_upload else R.drawable.ic_notif_download)
                    .setOngoing(true)

            // The action is added only while the builder has none, so rebuilding the same instance
            // for an update does not stack a second Cancel button.
            if (this.mActions.isEmpty()) {
                this.addAction(context, tempId)
            }

            // Both API branches set PRIORITY_HIGH; only releases below Jelly Bean keep the default
            // priority.
            builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            } else {
                builder
            }

            return builder
        }

        private fun addAction(context: Context,
                              tempId: Int) {
            val cancelActionIntent = Intent(context, TransferActionActivity::class.java)
            cancelActionIntent.action = "intent.action.transfer.cancel"
            cancelActionIntent.putExtra("id", tempId)
            // FLAG_ONE_SHOT lets this intent fire once; using tempId as the request code keeps
            // different transfers apart, because PendingIntents whose intents differ only in
            // extras would otherwise be treated as the same one.
            val cancelActionPendingIntent = PendingIntent.getActivity(context, tempId, cancelActionIntent, PendingIntent.FLAG_ONE_SHOT)

            this.addAction(R.drawable.ic_notif_logout, context.getString(android.R.string.cancel)
                    , cancelActionPendingIntent)
        }
    }

    /**
     * Notification for a failed or cancelled transfer; error() gives the body text and must be
     * called before build().
     */
    class ErrorNotificationBuilder(context: Context) : NotificationBuilder(context, "norvivex_downloads") {
        private lateinit var error: String
        private var id: Int = DEFAULT_ID
        private var isCanceled: Boolean = false
        private var isUpload: Boolean = false

        override fun id(id: Int): ErrorNotificationBuilder {
            this.id = id

            return this
        }

        fun error(name: String): ErrorNotificationBuilder {
            this.error = name

            return this
        }

        /**
         * Unlike the other setters this returns Unit, so it cannot be chained and has to be called
         * as its own statement before build().
         */
        fun canceled() {
            this.isCanceled = true
        }

        fun isUpload(isUpload: Boolean): ErrorNotificationBuilder {
            this.isUpload = isUpload

            return this
        }

        override fun build(): Notification {
            errorNotification(mContext, id, error, isUpload, isCanceled)

            return super.build()
        }

        private fun errorNotification(context: Context,
                                      tempId: Int,
                                      error: String,
                                      isUpload: Boolean,
                                      isCanceled: Boolean): NotificationCompat.Builder {
            Log.d(TAG, "setup error notification tempId=$tempId")
            val orCancelIntent = Intent(context, TransferActionActivity::class.java)
            orCancelIntent.action = "intent.action.transfer.notification.remove"
            orCancelIntent.putExtra("id", tempId)

            // The title depends on both flags, e.g. isCanceled=true and isUpload=false picks
            // file_transfer_download_cancelled, while isCanceled=false and isUpload=true picks
            // file_transfer_upload_error.
            val title = context.getString(if (isCanceled) {
                if (isUpload) {
                    R.string.file_transfer_upload_cancelled
                } else {
                    R.string.file_transfer_download_cancelled
                }
            } else {
                if (isUpload) {
                    R.string.file_transfer_upload_error
                } else {
                    R.string.file_transfer_download_error
                }
            })

            // Auto-cancel removes the notification when tapped; the delete intent fires when the
            // user dismisses it and sends the remove action with the transfer id, and
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already
            // exists.
            var builder = setContentTitle(title)
                    .setContentText(error)
                    .setSmallIcon(R.drawable.ic_notif_download)
                    .setAutoCancel(true)
                    .setDeleteIntent(PendingIntent.getActivity(context, tempId, orCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT))

            // From Nougat on the priority is HIGH, from Jelly Bean up to Nougat it is MAX, and
            // below Jelly Bean the default is kept; the two builders below use the same pattern.
            builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
            } else {
                builder
            }

            return builder
        }
    }

    /**
     * Notification for a finished download whose tap opens the file with a viewer for its mime
     * type; file() and mime() must be called before build().
     */
    class FinishNotificationBuilder(context: Context) : NotificationBuilder(context, "norvivex_downloads") {
        private lateinit var file: File
        private lateinit var mime: String
        private var id: Int = DEFAULT_ID

        override fun id(id: Int): FinishNotificationBuilder {
            this.id = id

            return this
        }

        fun file(file: File): FinishNotificationBuilder {
            this.file = file

            return this
        }

        fun mime(mime: String): FinishNotificationBuilder {
            this.mime = mime

            return this
        }

        override fun build(): Notification {
            finishNotification(mContext, id, file, mime)

            return super.build()
        }

        private fun finishNotification(context: Context,
                                       tempId: Int,
                                       file: File,
                                       mime: String): NotificationCompat.Builder {
            Log.d(TAG, "setup finish notification tempId=$tempId")
            if (context == null) {
                throw IllegalStateException("Context is NULL")
            }

            val fileUri: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Uri.fromFile(file)
            } else {
                FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file)
            }

            val viewDownloadedFileIntent = Intent()
            viewDownloadedFileIntent.action = Intent.ACTION_VIEW
            viewDownloadedFileIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            viewDownloadedFileIntent.setDataAndType(fileUri, mime)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                file.setReadable(true, false)
                viewDownloadedFileIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            } else {
                viewDownloadedFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                viewDownloadedFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val orRemoveNotificationIntent = Intent(context, TransferActionActivity::class.java)
            orRemoveNotificationIntent.action = "intent.action.transfer.notification.remove"
            orRemoveNotificationIntent.putExtra("id", tempId)

            // The content and delete PendingIntents share tempId as request code but differ in
            // action and target, so they stay two separate intents.
            var builder = setContentTitle(context.getString(R.string.file_transfer_downloaded))
                    .setContentText(file.name)
                    .setSmallIcon(R.drawable.ic_notif_download)
                    .setContentIntent(PendingIntent.getActivity(context, tempId, viewDownloadedFileIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setDeleteIntent(PendingIntent.getActivity(context, tempId, orRemoveNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))

            builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
            } else {
                builder
            }

            return builder
        }
    }

    /**
     * Notification for a finished upload that shows the uploaded name; it has no content intent,
     * only the delete intent that sends the remove action.
     */
    class FinishUploadNotificationBuilder(context: Context) : NotificationBuilder(context, "norvivex_downloads") {
        private lateinit var name: String
        private var id: Int = DEFAULT_ID

        override fun id(id: Int): FinishUploadNotificationBuilder {
            this.id = id

            return this
        }

        fun name(name: String): FinishUploadNotificationBuilder {
            this.name = name

            return this
        }

        override fun build(): Notification {
            finishUploadNotification(mContext, id, name)

            return super.build()
        }

        private fun finishUploadNotification(context: Context,
                                             tempId: Int,
                                             name: String): NotificationCompat.Builder {
            Log.d(TAG, "setup finish upload notification tempId=$tempId")
            val orRemoveNotificationIntent = Intent(context, TransferActionActivity::class.java)
            orRemoveNotificationIntent.action = "intent.action.transfer.notification.remove"
            orRemoveNotificationIntent.putExtra("id", tempId)

            var builder = setContentTitle(context.getString(R.string.file_transfer_uploaded))
                    .setContentText(name)
                    .setSmallIcon(R.drawable.ic_notif_upload)
                    .setDeleteIntent(PendingIntent.getActivity(context, tempId, orRemoveNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))

            builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
            } else {
                builder
            }

            return builder
        }
    }

    companion object {
        /**
         * Holds "TransferNotifications", used as the log tag by every nested builder.
         */
        val TAG: String = TransferNotifications::class.java.simpleName
        /**
         * The id every builder keeps, and sends in its intents, when id() is never called.
         */
        const val DEFAULT_ID = 0
    }
}
