/*
 * Forwards a user's microphone on/off change from the event straight to the presenter.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

class SessionStartedRecvMicHandler(
    private val machine: TTPtvStateMachine
) : (ITTPtvStateMachine.EventRecvMic) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventRecvMic) {
        machine.presenter.onRecvMic(it.user, it.isOn)
    }
}
