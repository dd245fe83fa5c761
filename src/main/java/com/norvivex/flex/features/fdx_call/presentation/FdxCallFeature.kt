/*
 * Runs the FDX call feature: enable stores the context, registers for connection changes, creates
 * the presenter and subscribes to emergency cancellation, busy-target and active-GSM-call streams,
 * which show toasts. For user lists in FDX_CALL mode, getActions offers two menu actions, and both
 * start a call through makeCall. Connection state and protocol handling go to the shared
 * FdxCallInteractor. Every subscription is collected through setDisposer, and disable unregisters,
 * clears the context and disposes both this object's and the interactor's subscriptions, undoing
 * enable.
 */
package com.norvivex.flex.features.fdx_call.presentation

import android.content.Context
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.common.Disposer
import com.norvivex.flex.common.extension.toast
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.IUsersSource
import com.norvivex.flex.features.UserListCheckMode
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.fdx_call.data.CallDataRepository
import com.norvivex.flex.features.fdx_call.domain.interactor.NotifyAboutBusyCall
import com.norvivex.flex.features.fdx_call.domain.interactor.UseCase
import com.norvivex.flex.features.fdx_call.domain.interactor.emergency.CancelCallByEmergency
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallInteractor
import com.norvivex.flex.features.fdx_call.presentation.presenter.FdxCallDialogPresenter
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.core.component.KoinComponent

class FdxCallFeature : Disposer(), IFeature, IConnectionObserver, KoinComponent {

    init {
        Logger.d { "init" }
    }

    companion object {
        const val MENU_ITEM_ORDER = 1036
    }

    /**
     * Set in enable and cleared in disable; toasts use safe calls, so a late event after disable
     * shows nothing.
     */
    private var context: Context? = null
    /**
     * Assigned only inside the featureHelper.wt block in enable; if that block has not run,
     * reading it throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: FdxCallDialogPresenter

    /**
     * Koin lookups are lazy, so each dependency is resolved on first use, and the Koin module must
     * be loaded by then.
     */
    private val schedulerProvider: BaseSchedulerProvider by lazy {
        getKoin().get<BaseSchedulerProvider>()
    }

    val interactor: FdxCallInteractor by lazy {
        getKoin().get<FdxCallInteractor>()
    }
    private val featureHelper = FeatureHelper(FdxCallFeature::class.java)
    private val emergencyCallFeatureHelper = FeatureHelper(EmergencyCallFeature::class.java)

    private val cancelCallByEmergency: CancelCallByEmergency by lazy {
        getKoin().get<CancelCallByEmergency>()
    }
    private val notifyAboutBusyCall: NotifyAboutBusyCall by lazy {
        getKoin().get<NotifyAboutBusyCall>()
    }

    override fun requestEnable(context: Context): Boolean {
        return true
    }

    override fun enable(ctx: Context) {
        Logger.d { "enable" }
        context = ctx
        // From here on, connection changes arrive in onConnectionStateChanged until disable
        // unregisters this observer.
        ServiceManagers.registerObserver(this)
        featureHelper.wt {
            presenter = FdxCallDialogPresenter(schedulerProvider)
        }
        onEmergency()
        onBusyCall()

        // Work is subscribed on the io scheduler, but results are observed on the main thread
        // because the handler shows a toast.
        setDisposer(
            interactor.listener.onNotifyAboutActiveGsmCall()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { Logger.d { "notifyAboutActiveGsmCall" } }
                .subscribe({
                           context?.toast(R.string.already_on_call)
                       }, {
                           CrashSilentHandler(it)
                       })
        )
    }

    private fun onEmergency() {
        // The cancellation subscription is started only through the emergency feature's helper,
        // not this feature's own helper.
        emergencyCallFeatureHelper.wt {
            setDisposer(
                cancelCallByEmergency.run(UseCase.None())
                    .subscribe({}, { CrashSilentHandler(it) })
            )
        }
    }

    private fun onBusyCall() {
        setDisposer(
            notifyAboutBusyCall.run(UseCase.None())
                .subscribe({
                               Logger.d { "enable notifyAboutBusyCall" }
                               // Formats the busy message with the name of the user the stream
                               // emitted.
                               val message = context?.getString(R.string.individual_call_target_busy_formatted,
                                                                it.name)!!
                               context?.toast(message)
                           }, { CrashSilentHandler(it) })
        )
    }

    override fun disable() {
        Logger.d { "disable" }
        ServiceManagers.unregisterObserver(this)
        context = null
        // The interactor is told to shut down first, then the helpers are paused and the
        // subscriptions disposed.
        interactor.disableFdxCallFeature()
        featureHelper.pause()
        emergencyCallFeatureHelper.pause()
        getDisposer().dispose()
        // The interactor keeps its own disposer, so it is disposed separately from this feature's
        // subscriptions.
        interactor.getDisposer().dispose()
    }

    override fun getActions(forObject: Any?): List<IAction>? {
        // A null object gives null. Only an IUsersSource in FDX_CALL mode gets actions, and any
        // other mode or type also gives null.
        return forObject?.let { item ->
            Logger.d { "getActions" }
            if (item is IUsersSource) {
                Logger.d { "getActions UserList mode=${item.getUsersCheckMode()}" }
                when (item.getUsersCheckMode()) {
                    UserListCheckMode.FDX_CALL -> {
                        // The two actions share MENU_ITEM_ORDER and run the same code, except that
                        // the second passes direct = true.
                        return listOf(
                            FeatureUtils.newAction(
                                R.string.action_user_fdx_group_call,
                                R.drawable.selector_action_call,
                                MENU_ITEM_ORDER,
                                false,
                                FdxCallFeature::class.java
                            ) {
                                Logger.d { "make fdx call" }
                                // The filter is read when the action runs, not when the list is
                                // built, and null becomes an empty list.
                                val users = item.getUsersFilter() ?: emptyList()
                                makeCall(users)
                            },
                            FeatureUtils.newAction(
                                R.string.action_user_fdx_group_direct_call,
                                R.drawable.selector_action_direct_call,
                                MENU_ITEM_ORDER,
                                false,
                                FdxCallFeature::class.java
                            ) {
                                Logger.d { "make direct fdx call" }
                                val users = item.getUsersFilter() ?: emptyList()
                                makeCall(users, direct = true)
                            }
                        )
                    }
                    else -> null
                }
            } else null
        }
    }

    /**
     * Each call adds a new subscription to the disposer, and completing successfully does nothing
     * further.
     */
    fun makeCall(users: List<User>, direct: Boolean = false) {
        setDisposer(
            interactor.initiateOutgoingCall(users, direct)
                .toObservable<Unit>()
                .doOnNext {
                    Logger.d { "makeCall thread=" + Thread.currentThread().name }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}) {
                    // Maps the error to a message. For example, an IllegalStateException shows the
                    // lost-connection message, and any unlisted error type gives null, so no toast
                    // appears.
                    val msgRes = when (it) {
                        is IllegalArgumentException -> R.string.fdx_call_users_not_selected
                        is IllegalStateException -> R.string.t_unable_start_call_lost_connection
                        else -> null
                    }
                    msgRes?.let { context?.toast(it) }
                }
        )
    }

    override fun onConnectionStateChanged(state: IConnectionState?) {
        // Only the inner state is forwarded, and a null state object forwards null.
        interactor.setConnectionState(state?.state)
    }

    override fun getEventsFilter(): Collection<Event>? {
        return null
    }

    override fun getProtocolHandler(): CallDataRepository {
        // Protocol data goes to the interactor's own repository, so the feature and the interactor
        // share one call-data store.
        return interactor.callDataRepository
    }

    override fun getDrawerAction(): IAction? {
        return null
    }

    override fun <T : Any?> getStatuses(forObject: T?): List<IStatus<T>>? {
        return null
    }
}
