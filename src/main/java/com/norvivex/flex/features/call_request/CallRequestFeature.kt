/*
 * Adds a hidden, closable navigation-drawer entry for call requests, and builds its presenter once
 * the gateway supplies REST parameters. enable() subscribes to GatewayHelper().wt(). Each emission
 * builds a repository, then an interactor, then a presenter, and replaces callRequestPresenter.
 * enable() builds the drawer action right away. disable() disposes that subscription and then
 * stops the presenter, each only if it was set. The feature exposes no actions, statuses, event
 * filter or protocol handler, and gives a CallRequestShortcut as its custom shortcut.
 */
package com.norvivex.flex.features.call_request

import android.content.Context
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestRepository
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.my_norvivex.MyNorvivexCustomShortcut
import com.norvivex.flex.features.my_norvivex.model.ExtendedActionShortcut
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import io.reactivex.disposables.Disposable

class CallRequestFeature : MyNorvivexCustomShortcut {

    private var drawerAction: IAction? = null
    override fun getDrawerAction(): IAction? = drawerAction
    override fun getEventsFilter(): Collection<Event>? = null


    /**
     * Assigned inside the gateway subscriber, so reading it before the first emission throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callRequestPresenter: CallRequestPresenter

    private lateinit var callReqPresDispose: Disposable

    override fun enable(ctx: Context) {
        callReqPresDispose = GatewayHelper().wt().map { it.restParameters }.subscribe {
            val callRequestRepository = CallRequestRepository(it, ServiceManagers.getTrafficRecorder())
            val callRequestInteractor = CallRequestInteractor(callRequestRepository)
            // Throws inside the subscriber if no IFlexDialogManager is registered.
            callRequestPresenter = CallRequestPresenter(callRequestInteractor, ServiceManagers.get(IFlexDialogManager::class.java)!!)
        }

        // Built without waiting for the gateway, so getDrawerAction() is non-null as soon as
        // enable() returns.
        drawerAction = ActionBuilder(ctx, CallRequestFeature::class.java)
            .setTitle(R.string.call_request)
            .setIcon(R.drawable.ic_call_request)
            .setNormalStateColor(R.color.navigation_drawer_inactive)
            .setPressedStateColor(R.color.navigation_drawer_active)
            .setOrder(140)
            .setClosable(true)
            .setHide(true)
            .build()
    }

    override fun disable() {
        // Either may still be unset if enable() was never called or the gateway has not emitted yet
        if (this::callReqPresDispose.isInitialized) callReqPresDispose.dispose()
        // The subscription is disposed first, so a later emission cannot replace the presenter
        // after it is stopped.
        if (this::callRequestPresenter.isInitialized) callRequestPresenter.stop()
    }

    override fun requestEnable(context: Context): Boolean {
        // Grants enablement without inspecting the context.
        return true
    }

    override fun getActions(o: Any?): List<IAction>? {
        return null
    }

    override fun <T> getStatuses(o: T?): List<IStatus<T>>? {
        return null
    }

    override fun getCustomShortcut(): ExtendedActionShortcut {
        // Returns a new CallRequestShortcut on every call.
        return CallRequestShortcut()
    }

    override fun getProtocolHandler(): IProtocolHandler? {
        return null
    }
}
