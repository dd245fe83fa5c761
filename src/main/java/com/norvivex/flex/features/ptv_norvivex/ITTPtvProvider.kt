/*
 * Defines the contract for the push-to-video call provider: user clicks, remote camera, mic, PTT
 * and reject events, connection updates and call-state transitions arrive through its methods. It
 * also exposes the state machine and the dialog and activity presenters, and it inherits lifecycle
 * calls from ILifeCycle.
 */
package com.norvivex.flex.features.ptv_norvivex

import androidx.annotation.StringRes

import com.norvivex.flex.features.ptv_norvivex.dialog.TTPtvDialogPresenter
import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine
import com.norvivex.flex.features.ptv_norvivex.view.TTPtvActivityPresenter
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.ILifeCycle

public interface ITTPtvProvider : ILifeCycle {
    fun onGsmCall()

    fun onOutgoingClick(users: List<User>)

    fun onRecvCamera(user: User, isOn: Boolean)

    fun onRecvMic(user: User, isOn: Boolean)

    fun onReject(user: User, code: Int)

    fun onPttUpdate(user: User, isOn: Boolean)

    fun cancelClick()

    fun acceptClick()

    fun onConnectedUsersUpdate(users: List<User>)

    /**
     * TTPtvFeature passes null here when the observed connection state is itself null.
     */
    fun setConnectionState(state: IConnectionState.State?)

    fun stateIncomingRinging(user: User)

    fun stateOutgoingRinging(users: List<User>)

    /**
     * currentUser defaults to false, so callers may pass only the session name.
     */
    fun stateStarted(sessionName: String, currentUser: Boolean = false)

    fun  stateFinished()

    fun toast(@StringRes resId: Int)

    /**
     * TTPtvFeature returns this as its protocol handler.
     */
    val stateMachine: ITTPtvStateMachine

    val videoDialogPresenter: TTPtvDialogPresenter

    val videoActivityPresenter: TTPtvActivityPresenter
}
