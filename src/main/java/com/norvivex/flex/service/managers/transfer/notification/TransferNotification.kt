/*
 * Drives one transfer's notification through progress, error and completion, all under a single id
 * taken from the pool at construction. Callers push progress, error or completion into a
 * BehaviorSubject. show subscribes to a 500 ms throttled view of it and posts the matching builder
 * on the UI scheduler. hide disposes that subscription and cancels the notification. In silent
 * mode nothing is posted, and error or complete hand the id straight back.
 */
package com.norvivex.flex.service.managers.transfer.notification

import com.norvivex.flex.common.BaseSchedulerProvider

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

/**
 * The class [TransferNotification].
 */
class TransferNotification(
    private val manager: TransferNotificationManager,
    private val progressBuilder: NotificationBuilder,
    val errorBuilder: NotificationBuilder,
    val completeBuilder: NotificationBuilder,
    private val schedulerProvider: BaseSchedulerProvider,
    private val silent: Boolean = false)
    : BaseNotification(manager.getNewNotificationId(), completeBuilder)
{
    companion object {

        val TAG: String = TransferNotification::class.java.simpleName

        private const val PROGRESS_DELAY_MS: Long = 500

        private const val INDEFINITE_PROGRESS = -1
    }

    private var disposable: Disposable? = null

    /**
     * A BehaviorSubject replays its latest value, so a show called after progress began still
     * draws the current state; if the subject has already ended, a late subscriber sees only that
     * end.
     */
    private val progressSubject = BehaviorSubject.create<Int>()

    /**
     * Only the last value of each 500 ms window passes, so updates 10, 20 and 30 arriving within
     * one window post a single notification at 30.
     */
    private val progressObservable = progressSubject
            .throttleLast(PROGRESS_DELAY_MS, TimeUnit.MILLISECONDS, schedulerProvider.computation())

    init {
        // All three builders carry the same id, so the progress, error and final notifications
        // replace one another.
        progressBuilder.id(id)
        errorBuilder.id(id)
        completeBuilder.id(id)
    }

    /**
     *
     * @param progress [Int] 0-100 or -1
     */
    fun updateProgress(progress: Int) {
        if (silent) return

        progressSubject.onNext(progress)
    }

    fun error(ex: Throwable) {
        if (silent) {
            // Nothing is shown, so the id goes back to the pool at the end of the transfer.
            manager.releaseNotification(id)
            return
        }

        progressSubject.onError(ex)
    }

    fun complete() {
        // Not guarded by silent. In silent mode nothing subscribes, so this only terminates the
        // subject and releases the id.
        if (silent) manager.releaseNotification(id)
        progressSubject.onComplete()
    }

    override fun show() {
        if (silent) return

        disposable = progressObservable
                .observeOn(schedulerProvider.ui())
                .subscribe(
                        { progress ->
                            if (progress != INDEFINITE_PROGRESS)
                                // Draws a determinate bar out of 100, while -1 switches to an
                                // indeterminate bar.
                                progressBuilder.setProgress(100, progress, false)
                            else
                                progressBuilder.setProgress(100, 100, true)

                            manager.createAndShowNotification(id, progressBuilder)
                        },
                        { error ->
                            errorBuilder.setContentText("error: ${error.message}")
                            manager.createAndShowNotification(id, errorBuilder)
                            // The error notification stays visible; hide releases its id.
                        },
                        {
                            manager.createAndShowNotification(id, completeBuilder)
                        })
    }

    override fun hide() {
        if (silent) return

        disposable?.dispose()
        manager.hideNotification(id)
    }
}
