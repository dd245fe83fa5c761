/*
 * On a restore-call event, reports the started state to the presenter again, with the same values
 * the ping task sends at start.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

class SessionStartedRestoreCallHandler(
    private val machine: TTPtvStateMachine,
    private val isOutgoing: Boolean
) : (ITTPtvStateMachine.EventRestoreCall) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventRestoreCall) {
        machine.presenter.stateStarted("${machine.currentUser?.session}", isOutgoing)
    }
}
