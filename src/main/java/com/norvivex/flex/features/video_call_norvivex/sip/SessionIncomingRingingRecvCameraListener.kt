/*
 * Passes a remote camera on/off event straight to the presenter, with no check on which user it
 * names.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

class SessionIncomingRingingRecvCameraListener(private val  ringing: TTVideoCallStateMachine.SessionIncomingRinging) :
    ((ITTVideoCallStateMachine.EventRecvCamera) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventRecvCamera) {
        ringing.machine.presenter.onRecvCamera(it.user, it.isOn)
    }
}
