/*
 * Runs when no ping arrives within the timeout. Unless the call is offline, it fires CancelCall
 * and then tells the user that the target is unavailable.
 */
package com.norvivex.flex.features.individual_call.sip

internal class PingTimeoutHandler(val setup: ActiveCallSetup) : () -> Unit {
    override fun invoke() {
        if (!setup.session.offlineCall) {
            setup.session.machine.sipManager.fire(IIndividualCallStateMachine.CancelCall())
            setup.session.machine.individualCallFeature.use(TargetUnavailableAction(this))
        }
    }
}
