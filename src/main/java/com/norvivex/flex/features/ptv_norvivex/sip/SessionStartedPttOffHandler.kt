/*
 * While a session is started, passes the event's user to the presenter's PTT update with false,
 * marking that user's PTT off.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

internal class SessionStartedPttOffHandler(
        private val started: TTPtvStateMachine.SessionStarted
) : (ITTPtvStateMachine.EventRecvPttOff) -> Unit {

    override fun invoke(event: ITTPtvStateMachine.EventRecvPttOff) {
        started.machine.presenter.onPttUpdate(event.user, false)
    }
}
