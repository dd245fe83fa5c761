/*
 * Moves the session into a started state once a receiver of the ringing call reports its channel
 * prepared. The new state keeps the same receivers and direct flag.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

class SessionOutgoingRingingChannelPrepared(
    private val ringing: FdxCallStateMachineImpl.SessionOutgoingRinging
) : (FdxCallStateMachine.EventChannelPrepared) -> Unit {
    override fun invoke(event: FdxCallStateMachine.EventChannelPrepared) {
        // Channel-prepared events from users outside the receiver list leave the ringing state
        // unchanged.
        if (ringing.receivers.contains(event.user)) {
            ringing.machine.d { "OR EventChannelPrepared user=${event.user?.id}" }
            ringing.machine.sipManager.state(
                ringing.machine.SessionStarted(
                    ringing.receivers,
                    true,
                    ringing.direct
                )
            )
        }
    }
}
