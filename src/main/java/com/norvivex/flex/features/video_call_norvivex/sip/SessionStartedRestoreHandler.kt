/*
 * Restoring a call shows the started state again, with the current user's session as text, as the
 * ping action does.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

internal class SessionStartedRestoreHandler(private val started: TTVideoCallStateMachine.SessionStarted) :
    (ITTVideoCallStateMachine.EventRestoreCall) -> Unit {
    override fun invoke(it: ITTVideoCallStateMachine.EventRestoreCall) {
        started.stateMachine.presenter.stateStarted("${started.stateMachine.currentUser?.session}")
    }
}
