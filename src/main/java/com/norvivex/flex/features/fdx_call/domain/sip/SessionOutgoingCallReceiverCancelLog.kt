/*
 * Builds the debug text for a receiver cancelling the ring only when invoked, so the active
 * receiver ids are read at that moment.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.service.model.User

class SessionOutgoingCallReceiverCancelLog(
    private val call: FdxCallStateMachineImpl.SessionOutgoingCall,
    private val receiver: User,
    private val busy: Boolean
) : () -> String {
    override fun invoke(): String =
        "receiverCancelRinging receiver=${receiver.id} busy=$busy activeReceivers=${call.activeReceivers.map { it.id }}"
}
