package com.norvivex.flex.features.fdx_call.domain.sip

/**
 * Stateless, so one shared instance serves every started session.
 */
internal object SessionStartedEventPing : (FdxCallStateMachine.EventPing) -> Unit {

    // A ping needs no handling here
    override fun invoke(it: FdxCallStateMachine.EventPing) = Unit
}
