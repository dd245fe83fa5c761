/*
 * Handles a stop-ringing event. For an outgoing call it marks that user unavailable, records a
 * missed call for them and drops them from the active users; for an incoming call it only logs the
 * event.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventStopRinging

internal class SessionStartedStopRinging(
        private val started: FdxCallStateMachineImpl.SessionStarted,
        private val isOutgoing: Boolean
) : (EventStopRinging) -> Unit {

    override fun invoke(it: EventStopRinging) {
        started.machine.d { "SS EventStopRinging userId=${it.user.id}" }
        if (isOutgoing) {
            started.machine.sipListener.userIsNotAvailable(it.user)
            started.machine.sipListener.registerMissedCall(it.user)
            // activeUsers is shared session state, so later PTT-off sends also skip this user.
            started.activeUsers.remove(it.user)
        }
    }
}
