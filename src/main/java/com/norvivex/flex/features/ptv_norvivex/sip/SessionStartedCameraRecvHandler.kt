/*
 * While a session is started, forwards each received camera on/off event, with its user, to the
 * state machine's presenter.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

internal class SessionStartedCameraRecvHandler(
        private val started: TTPtvStateMachine.SessionStarted
) : (ITTPtvStateMachine.EventRecvCamera) -> Unit {

    override fun invoke(event: ITTPtvStateMachine.EventRecvCamera) {
        started.machine.presenter.onRecvCamera(event.user, event.isOn)
    }
}
