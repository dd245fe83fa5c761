/*
 * No-op ping handler: the timeout only needs the ping event to arrive.
 */
package com.norvivex.flex.features.individual_call.sip

internal object PingEventIgnorer: (IIndividualCallStateMachine.EventPing) -> Unit {
    override fun invoke(event: IIndividualCallStateMachine.EventPing) { }
}
