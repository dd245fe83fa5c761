package com.norvivex.flex.features.video_call_norvivex.sip

/**
 * Forwards a remote camera toggle to the presenter, passing the event's user and on or off flag
 * unchanged.
 */
internal class SessionStartedRecvCameraHandler(private val started: TTVideoCallStateMachine.SessionStarted) :
    (ITTVideoCallStateMachine.EventRecvCamera) -> Unit {
    override fun invoke(it: ITTVideoCallStateMachine.EventRecvCamera) {
        started.stateMachine.presenter.onRecvCamera(it.user, it.isOn)
    }
}
