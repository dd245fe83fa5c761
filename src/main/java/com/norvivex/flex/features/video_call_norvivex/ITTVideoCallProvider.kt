/*
 * Declares what a video-call provider must offer: notifications about connection state, rejects,
 * and camera or mic changes for a User; handlers for user clicks and GSM calls; and callbacks for
 * the ringing, started and finished call states. It also exposes the dialog presenter, activity
 * presenter and state machine used for the call.
 */
package com.norvivex.flex.features.video_call_norvivex

import androidx.annotation.StringRes

import com.norvivex.flex.features.video_call_norvivex.dialog.TTVideoDialogPresenter
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine
import com.norvivex.flex.features.video_call_norvivex.norvivex_video.TTVideoActivityPresenter
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.ILifeCycle

interface ITTVideoCallProvider : ILifeCycle {
    /**
     * The state is nullable because TTVideoCallFeature passes null when the whole connection state
     * object is null.
     */
    fun setConnectionState(state: IConnectionState.State?)
    fun toast(@StringRes resId: Int)
    fun onReject(user: User, code: Int)
    fun onRecvCamera(user: User, isOn: Boolean)
    fun onRecvMic(user: User, isOn: Boolean)
    fun onOutgoingClick(user: User)
    fun onGsmCall()
    fun acceptClick()
    fun cancelClick()
    fun stateOutgoingRinging(user: User)
    fun stateIncomingRinging(user: User)
    fun stateStarted(sessionName: String, currentUser: Boolean = false)
    fun stateFinished()
    val videoDialogPresenter: TTVideoDialogPresenter
    val videoActivityPresenter: TTVideoActivityPresenter
    val stateMachine: ITTVideoCallStateMachine
}
