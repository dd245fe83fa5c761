/*
 * Enters the started state of a call: it shows the current session in the presenter, then starts a
 * repeating ping stream. The stream is bound to the SessionStarted lifecycle and its Disposable is
 * stored in started.disposer, so that state owns the subscription.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.model.User
import com.norvivex.flex.service.managers.connection.IConnectionState
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class SessionStartedPingAction(
    private val started: TTVideoCallStateMachine.SessionStarted,
    private val user: User
) : () -> Unit {
    override fun invoke() {
        // When currentUser or its session is null, the template produces the text "null".
        started.stateMachine.presenter.stateStarted(
        "${started.stateMachine.currentUser?.session}")

        // Ping the peer every two seconds; finish the session once the connection is lost
        Observable.interval(2, TimeUnit.SECONDS)
            .compose(started.bindToLifecycle())
            .subscribe(
                 {
                    started.stateMachine.notificationManager
                        ?.sendNotification(user, "VIDEO_NORVIVEX_CALL_PING", ByteArray(0))
                    // Connected and Synchronised both count as alive. Any other state finishes the
                    // session, and the check runs again on every later tick.
                    if (started.stateMachine.mConnectionManager.connectionState.state
                            != IConnectionState.State.Connected &&
                        started.stateMachine.mConnectionManager.connectionState.state
                            != IConnectionState.State.Synchronised) {
                        started.stateMachine.sipManager.finishSession()
                    }
                }, PingErrorConsumer)
            .also { started.disposer = it }
    }
}
