/*
 * Passes a remote microphone on/off event straight to the presenter, with no check on which user
 * it names.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

class SessionIncomingRingingRecvMicListener(private val ringing: TTVideoCallStateMachine.SessionIncomingRinging):
    ((ITTVideoCallStateMachine.EventRecvMic) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventRecvMic) {
        ringing.machine.presenter.onRecvMic(it.user, it.isOn)
    }
}
