/*
 * Starts a repeating timer on the given scheduler that pings all ringing receivers through the
 * machine's handler every PING_INTERVAL_IN_SECONDS.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.util.concurrent.TimeUnit

class SessionOutgoingRingingPing(
    private val ringing: FdxCallStateMachineImpl.SessionOutgoingRinging,
    private val timerScheduler: Scheduler
) : () -> Unit {
    override fun invoke() {
        // The subscription is kept in ringing.disposer so the ringing state can stop the pings.
        // RxJava interval waits one full period first, so with N seconds the first ping goes out N
        // seconds after invoke.
        ringing.disposer = (
            Observable
                .interval(FdxCallStateMachineImpl.PING_INTERVAL_IN_SECONDS, TimeUnit.SECONDS, timerScheduler)
                .subscribe(
                    { _ ->
                        Logger.v(msg = { "OR ping" })
                        ringing.machine.handler.ping(ringing.receivers)
                    },
                    { e ->
                        ringing.machine.d { "OR failed" }
                        // An error ends an RxJava interval stream, so no further pings follow once
                        // this handler has run.
                        CrashSilentHandler(e)
                    }
                )
        )
    }
}
