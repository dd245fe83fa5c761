/*
 * Ends the ringing incoming call from the ringing user whenever a GSM call event arrives, without
 * reading the event.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

class IncomingRingingGsmCallHandler(
    private val ringing: TTPtvStateMachine.SessionIncomingRinging
) : (ITTPtvStateMachine.EventGsmCall) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventGsmCall) {
        ringing.stopIncomingCall(ringing.user)
    }
}
