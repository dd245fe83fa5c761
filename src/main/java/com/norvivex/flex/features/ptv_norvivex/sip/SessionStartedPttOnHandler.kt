/*
 * While a session is started, passes the event's user to the presenter's PTT update with true,
 * marking that user's PTT on.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

internal class SessionStartedPttOnHandler(
        private val started: TTPtvStateMachine.SessionStarted
) : (ITTPtvStateMachine.EventRecvPttOn) -> Unit {

    override fun invoke(event: ITTPtvStateMachine.EventRecvPttOn) {
        started.machine.presenter.onPttUpdate(event.user, true)
    }
}
