/*
 * Stops the outgoing call to every ringing user when a GSM call event arrives while ringing out,
 * without reading the event.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

class OutgoingRingingGsmCallHandler(
    private val ringing: TTPtvStateMachine.SessionOutgoingRinging,
    private val machine: TTPtvStateMachine
) : (ITTPtvStateMachine.EventGsmCall) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventGsmCall) {
        machine.stopOutgoingCall(ringing.users)
    }
}
