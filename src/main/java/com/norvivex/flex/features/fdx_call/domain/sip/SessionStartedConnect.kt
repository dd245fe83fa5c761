/*
 * Connects a started session by accepting the call on the SIP listener in the given direction,
 * passing the current user's session as a string. It then starts a repeating timer, stored in the
 * session's disposer, that pings the users and finishes the SIP session when the connection
 * repository reports that the connection is lost.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

internal class SessionStartedConnect(
        private val started: FdxCallStateMachineImpl.SessionStarted,
        private val users: List<User>,
        private val isOutgoing: Boolean
) : () -> Unit {

    override fun invoke() {
        started.machine.d { "SS onSet users=${users.map { it.id }} outgoing=$isOutgoing" }
        if (isOutgoing) {
            started.machine.sipListener.acceptOutgoingCall(started.machine.currentUser.session.toString())
        } else {
            started.machine.sipListener.acceptIncomingCall(started.machine.currentUser.session.toString())
        }
        // Pings the call members every 2 seconds and ends the session once the connection is lost
        started.disposer = Observable.interval(FdxCallStateMachineImpl.PING_INTERVAL_IN_SECONDS, TimeUnit.SECONDS,
                started.machine.schedulerProvider.computation())
                .subscribe({
                    // Observable.interval emits its first tick only after one full interval, so
                    // the first ping is delayed. An error goes to CrashSilentHandler and ends the
                    // subscription, which stops all further pings.
                    started.machine.handler.ping(users)
                    if (started.machine.connectionRepository.isConnectionLost()) {
                        // The check runs on every tick and the timer keeps running until the
                        // disposer is disposed, so finishSession can be called again on later
                        // ticks.
                        started.machine.sipManager.finishSession()
                    }
                }, { CrashSilentHandler(it) })
    }
}
