package com.norvivex.flex.features.uaj

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalRepository
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.user.UserManager
import io.reactivex.disposables.Disposable

/**
 * User action journal: missed calls are registered on the gateway, shown as notifications and,
 * from their actions (broadcasts MARK_AS_READ, MARK_ALL_AS_READ, SEND_CALL_BACK), marked read or
 * called back. The interactor exists while the gateway is connected.
 */
class UserActionJournalFeature : IFeature {

    companion object {
        const val MARK_AS_READ = "com.norvivex.flex.features.uaj.MARK_AS_READ"
        const val SEND_CALL_BACK = "com.norvivex.flex.features.uaj.SEND_CALL_BACK"
        const val MARK_ALL_AS_READ = "com.norvivex.flex.features.uaj.MARK_ALL_AS_READ"
    }

    var userActionJournalInteractor: UserActionJournalInteractorImpl? = null
        private set

    private val gatewayHelper = GatewayHelper()
    private var gatewayDisposable: Disposable? = null
    private var context: Context? = null

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val interactor = userActionJournalInteractor ?: return
            val journalId = intent.getIntExtra(UserActionMissedCallsNotificator.EXTRA_JOURNAL_ID, -1)
            val notificationId = intent.getIntExtra(UserActionMissedCallsNotificator.EXTRA_NOTIFICATION_ID, -1)
            when (intent.action) {
                MARK_ALL_AS_READ -> interactor.markAllAsRead()
                MARK_AS_READ -> {
                    interactor.markAsRead(journalId)
                    interactor.hideNotification(notificationId)
                }
                SEND_CALL_BACK -> {
                    val userId = intent.getIntExtra(UserActionMissedCallsNotificator.EXTRA_CALL_BACK_USER_ID, -1)
                    ServiceManagers.get(UserManager::class.java)?.getUser(userId)?.let { user ->
                        FeatureHelper(IndividualCallFeature::class.java).use { it.manager.sendCallRequest(user) }
                    }
                    interactor.markAsRead(journalId)
                    interactor.hideNotification(notificationId)
                }
            }
        }
    }

    override fun enable(ctx: Context) {
        context = ctx
        val filter = IntentFilter().apply {
            addAction(MARK_AS_READ)
            addAction(MARK_ALL_AS_READ)
            addAction(SEND_CALL_BACK)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(notificationReceiver, filter)
        }
        gatewayDisposable = gatewayHelper.wt().subscribe { gateway ->
            val userManager = ServiceManagers.get(UserManager::class.java)!!
            userActionJournalInteractor?.stop()
            userActionJournalInteractor = UserActionJournalInteractorImpl(
                UserActionJournalRepository(gateway.restParameters, ServiceManagers.getTrafficRecorder()),
                userManager,
                UserActionMissedCallsNotificator(
                    ctx,
                    userManager,
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager,
                    ServiceManagers.get(NorvivexAudioManager::class.java)!!
                )
            )
        }
    }

    override fun disable() {
        gatewayDisposable?.dispose()
        gatewayHelper.lifecycle.onNext(0)
        context?.unregisterReceiver(notificationReceiver)
        context = null
        userActionJournalInteractor?.stop()
        userActionJournalInteractor = null
    }

    override fun requestEnable(context: Context): Boolean = true

    override fun getDrawerAction(): IAction? = null

    override fun getActions(`object`: Any?): List<IAction>? = null

    override fun <T> getStatuses(`object`: T?): List<IStatus<T>>? = null

    override fun getEventsFilter(): Collection<Event>? = null

    override fun getProtocolHandler(): IProtocolHandler? = null
}
