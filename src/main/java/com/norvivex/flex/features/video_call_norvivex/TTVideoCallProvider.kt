/*
 * Connects a video-call state machine to two presenters. State callbacks (started, finished,
 * incoming or outgoing ringing) drive the dialog presenter and the activity presenter. User
 * actions (outgoing click, accept, cancel, GSM call) are fired as events into the state machine.
 * The provider passes itself to all three collaborators when it is built, so they can call back
 * into it. The last connection state given to setConnectionState gates outgoing calls, and stop
 * ends the lifecycle before it stops the state machine.
 */
package com.norvivex.flex.features.video_call_norvivex

import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.norvivex.flex.R
import com.norvivex.flex.features.video_call_norvivex.dialog.TTVideoDialogPresenter
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine
import com.norvivex.flex.features.video_call_norvivex.sip.TTVideoCallStateMachine
import com.norvivex.flex.features.video_call_norvivex.norvivex_video.TTVideoActivityPresenter
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.LifeCycle

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class TTVideoCallProvider : LifeCycle(), ITTVideoCallProvider {

    companion object {
        /**
         * Gates every enter and exit debug log in this class; while false, none are written.
         */
        val VERBOSE = false
        const val TAG = "TTVideoCallProvider"
    }

    override val videoDialogPresenter: TTVideoDialogPresenter = TTVideoDialogPresenter(this)
    override val videoActivityPresenter: TTVideoActivityPresenter = TTVideoActivityPresenter(this)
    /**
     * The dialog presenter, the activity presenter and the state machine all receive this
     * provider, so each one holds a reference back to it.
     */
    override val stateMachine: ITTVideoCallStateMachine = TTVideoCallStateMachine(this)

    /**
     * Null until setConnectionState is first called, so outgoing calls are refused until a state
     * arrives.
     */
    private var connState: IConnectionState.State? = null

    override fun stop() {
        if (VERBOSE) Log.d(TAG, "=>stop")
        super.stop()
        stateMachine.stop()
        if (VERBOSE) Log.d(TAG, "<=stop")
    }

    override fun stateStarted(sessionName: String, currentUser: Boolean) {
        if (VERBOSE) Log.d(TAG, "=>stateStarted")
        // A started call opens the activity session first and then closes whatever ringing dialog
        // is showing.
        videoActivityPresenter.startCall(sessionName)
        videoDialogPresenter.cancel()
        if (VERBOSE) Log.d(TAG, "<=stateStarted")
    }

    override fun stateFinished() {
        if (VERBOSE) Log.d(TAG, "=>stateFinished")
        videoDialogPresenter.cancel()
        if (VERBOSE) Log.d(TAG, "<=stateFinished")
    }

    override fun stateIncomingRinging(user: User) {
        if (VERBOSE) Log.d(TAG, "=>stateIncomingRinging")
        videoDialogPresenter.incomingRinging(user)
        if (VERBOSE) Log.d(TAG, "<=stateIncomingRinging")
    }

    override fun stateOutgoingRinging(user: User) {
        if (VERBOSE) Log.d(TAG, "=>stateOutgoingRinging")
        videoDialogPresenter.outgoingRinging(user)
        if (VERBOSE) Log.d(TAG, "<=stateOutgoingRinging")
    }

    override fun onOutgoingClick(user: User) {
        // Any state other than Synchronised, including null before the first update, shows the
        // lost-connection toast instead of firing an event.
        if (connState == IConnectionState.State.Synchronised) {
            if (VERBOSE) Log.d(TAG, "=>onOutgoingClick")
            stateMachine.fire(ITTVideoCallStateMachine.EventOutgoingCall(user))
            if (VERBOSE) Log.d(TAG, "<=onOutgoingClick")
        } else {
            notifyUser(R.string.t_unable_start_call_lost_connection)
        }
    }

    override fun acceptClick() {
        if (VERBOSE) Log.d(TAG, "=>acceptClick")
        // Accept and stop events carry a null argument here, unlike the outgoing event, which
        // carries the chosen user.
        stateMachine.fire(ITTVideoCallStateMachine.EventAccept(null))
        if (VERBOSE) Log.d(TAG, "<=acceptClick")
    }

    override fun cancelClick() {
        if (VERBOSE) Log.d(TAG, "=>cancelClick")
        stateMachine.fire(ITTVideoCallStateMachine.EventStop(null))
        if (VERBOSE) Log.d(TAG, "<=cancelClick")
    }

    override fun onGsmCall() {
        stateMachine.fire(ITTVideoCallStateMachine.EventGsmCall())
    }

    override fun onRecvCamera(user: User, isOn: Boolean) {
        videoActivityPresenter.onRecvCamera(user, isOn)
    }

    override fun onRecvMic(user: User, isOn: Boolean) {
        videoActivityPresenter.onRecvMic(user, isOn)
    }

    override fun onReject(user: User, code: Int) {
        // The reject code is passed to showToast with the rejecting user's name, through the
        // feature's use block.
        videoActivityPresenter.videoCallFeature.use {
            it.showToast(user.name, code)
        }
    }

    override fun setConnectionState(state: IConnectionState.State?) {
        connState = state
    }

    /**
     * The toast uses the application context from ServiceManagers, so it needs no activity. Both
     * the lost-connection case and toast() go through this method.
     */
    private fun notifyUser(msgResId: Int) = Toast.makeText(ServiceManagers.getApplicationContext(), msgResId, Toast.LENGTH_SHORT).show()

    override fun toast(resId: Int) {
        notifyUser(resId)
    }
}
