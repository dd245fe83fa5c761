/*
 * Runs at session start: it reports the started state to the presenter, then every 2 seconds sends
 * each user a ping notification. If the connection is neither Connected nor Synchronised, it
 * finishes the session. The interval is bound to the started session's lifecycle, and its
 * disposable is stored on that session.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class SessionStartedPingTask(
    private val started: TTPtvStateMachine.SessionStarted,
    private val machine: TTPtvStateMachine,
    private val isOutgoing: Boolean,
    private val users: List<User>
) : () -> Unit {
    override fun invoke() {
        // With no current user the template interpolates null, so the presenter receives the text
        // "null".
        machine.presenter.stateStarted("${machine.currentUser?.session}", isOutgoing)
        // Pings the peers every 2 seconds and ends the session once the connection is lost
        val disposable = Observable.interval(2, TimeUnit.SECONDS)
            .compose(started.bindToLifecycle())
            .subscribe({
                for (user in users) {
                    machine.notificationManager?.sendNotification(user, "PTV_NORVIVEX_CALL_PING", ByteArray(0))
                }
                val connectionState = machine.mConnectionManager?.connectionState!!
                if (connectionState.state != IConnectionState.State.Connected &&
                    machine.mConnectionManager?.connectionState!!.state != IConnectionState.State.Synchronised
                ) {
                    machine.sipManager.finishSession()
                }
            }, PrintStackTraceConsumer)
        // The subscription is handed to the session as well as bound to its lifecycle.
        started.setDisposer(disposable)
    }
}
