/*
 * Connects the video call state machine to two presenters. State callbacks from the machine drive
 * the dialog and activity presenters, and UI clicks become state-machine events. The presenters
 * and the machine are each given this provider when they are constructed. The connection state
 * passed to setConnectionState is kept and gates outgoing calls: any state other than Synchronised
 * shows a toast instead. PTT, camera, mic and connected-user updates go unchanged to the activity
 * presenter.
 */
package com.norvivex.flex.features.ptv_norvivex

import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import com.norvivex.flex.R
import com.norvivex.flex.features.ptv_norvivex.dialog.TTPtvDialogPresenter
import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine
import com.norvivex.flex.features.ptv_norvivex.sip.TTPtvStateMachine
import com.norvivex.flex.features.ptv_norvivex.view.TTPtvActivityPresenter
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.LifeCycle

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class TTPtvProvider : LifeCycle(), ITTPtvProvider {

    /**
     * Last value given to setConnectionState. It is null until the first call, and while it is
     * null onOutgoingClick refuses every call.
     */
    private var connState: IConnectionState.State? = null

    /**
     * Property initializers run in declaration order, so both presenters receive this provider
     * before stateMachine has been assigned.
     */
    override val videoDialogPresenter = TTPtvDialogPresenter(this)
    override val videoActivityPresenter = TTPtvActivityPresenter(this)
    override val stateMachine: ITTPtvStateMachine = TTPtvStateMachine(this)

    /**
     * The base LifeCycle stop runs first, and then the state machine is stopped.
     */
    override fun stop() {
        if (VERBOSE) Log.d(TAG, "=>stop")
        super.stop()
        stateMachine.stop()
        if (VERBOSE) Log.d(TAG, "<=stop")
    }

    override fun stateStarted(sessionName: String, currentUser: Boolean) {
        if (VERBOSE) Log.d(TAG, "=>stateStarted")
        // The call screen is started before the ringing dialog is cancelled, so the dialog goes
        // away only after the activity has been asked to take over.
        videoActivityPresenter.startCall(sessionName, currentUser)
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
        // Incoming ringing is accepted at once by firing EventAccept, with no dialog shown for the
        // incoming side.
        stateMachine.fire(ITTPtvStateMachine.EventAccept(user))
        if (VERBOSE) Log.d(TAG, "<=stateIncomingRinging")
    }

    override fun stateOutgoingRinging(users: List<User>) {
        if (VERBOSE) Log.d(TAG, "=>stateOutgoingRinging")
        // Outgoing ringing only shows the dialog with the called users. No event is fired here.
        videoDialogPresenter.outgoingRinging(users)
        if (VERBOSE) Log.d(TAG, "<=stateOutgoingRinging")
    }

    override fun acceptClick() {
    }

    override fun onOutgoingClick(users: List<User>) {
        // Identity check against the enum constant. A null state or any other state falls through
        // to the toast branch.
        if (connState === IConnectionState.State.Synchronised) {
            if (VERBOSE) Log.d(TAG, "=>onOutgoingClick")
            stateMachine.fire(ITTPtvStateMachine.EventOutgoingCall(users))
            if (VERBOSE) Log.d(TAG, "<=onOutgoingClick")
        } else {
            notifyUser(R.string.t_unable_start_call_lost_connection)
        }
    }

    override fun cancelClick() {
        if (VERBOSE) Log.d(TAG, "=>cancelClick")
        // A user cancel stops the call with a null argument to EventStop.
        stateMachine.fire(ITTPtvStateMachine.EventStop(null))
        if (VERBOSE) Log.d(TAG, "<=cancelClick")
    }

    override fun onGsmCall() {
        stateMachine.fire(ITTPtvStateMachine.EventGsmCall())
    }

    override fun onPttUpdate(user: User, isOn: Boolean) {
        videoActivityPresenter.onPttUpdate(user, isOn)
    }

    override fun onRecvCamera(user: User, isOn: Boolean) {
        videoActivityPresenter.onRecvCamera(user, isOn)
    }

    override fun onRecvMic(user: User, isOn: Boolean) {
        videoActivityPresenter.onRecvMic(user, isOn)
    }

    override fun onConnectedUsersUpdate(users: List<User>) {
        videoActivityPresenter.onConnectedUsersUpdate(users)
    }

    override fun onReject(user: User, code: Int) {
        // Shows the reject as a toast built from the rejecting user's name and the reject code.
        videoActivityPresenter.videoCallFeature.use { feature -> feature.showToast(user.name, code) }
    }

    // region Connection.

    override fun setConnectionState(state: IConnectionState.State?) {
        connState = state
    }

    // endregion Connection

    private fun notifyUser(msgResId: Int) {
        // Uses the application context, so a toast can be shown without an activity.
        Toast.makeText(ServiceManagers.getApplicationContext(), msgResId, Toast.LENGTH_SHORT).show()
    }

    override fun toast(resId: Int) {
        notifyUser(resId)
    }

    companion object {

        /**
         * Because this is a val set to false, every VERBOSE-guarded log line is skipped.
         */
        val VERBOSE = false

        const val TAG = "TTPtvProvider"
    }
}
