package com.norvivex.flex.features.video_call_norvivex.sip

/**
 * Forwards a remote microphone toggle to the presenter with the event's user and its isOn flag.
 */
internal class SessionStartedRecvMicHandler(private val started: TTVideoCallStateMachine.SessionStarted) :
    (ITTVideoCallStateMachine.EventRecvMic) -> Unit {
    override fun invoke(it: ITTVideoCallStateMachine.EventRecvMic) {
        started.stateMachine.presenter.onRecvMic(it.user, it.isOn)
    }
}
