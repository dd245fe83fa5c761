package com.norvivex.flex.features.individual_call.sip

/**
 * The called user of an outgoing call turned out unavailable: the call is cancelled and the user
 * told, as PingTimeoutHandler does for an active call.
 */
class OutgoingCallUnavailableHandler(val outer: OutgoingCallRequestAction) : () -> Unit {
    override fun invoke() {
        outer.session.machine.sipManager.fire(IIndividualCallStateMachine.CancelCall())
        outer.session.machine.individualCallFeature.use(OutgoingCallUnavailableFeatureAction(this))
    }
}
