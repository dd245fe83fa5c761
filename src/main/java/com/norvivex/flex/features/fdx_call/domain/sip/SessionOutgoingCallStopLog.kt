package com.norvivex.flex.features.fdx_call.domain.sip

/**
 * Lazy log text of a stop while the outgoing call is up.
 */
class SessionOutgoingCallStopLog(
    private val event: FdxCallStateMachine.EventStop
) : () -> String {
    override fun invoke(): String = "OC EventStop by user=${event.user?.id} busy=${event.busy}"
}
