/*
 * Builds the ringing state's init debug message from the receiver ids, only when invoked.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

class SessionOutgoingRingingInitLog(
    private val ringing: FdxCallStateMachineImpl.SessionOutgoingRinging
) : () -> String {
    override fun invoke(): String =
        "OR init receivers=${ringing.receivers.map { it.id }}"
}
