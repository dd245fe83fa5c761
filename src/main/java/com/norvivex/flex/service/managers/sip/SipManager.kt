/*
 * Declares a state machine that is also a service manager, with named session-finished callbacks
 * that can be added and removed, and a way to finish the session.
 */
package com.norvivex.flex.service.managers.sip

import com.norvivex.flex.service.managers.IServiceManager
import com.norvivex.flex.utils.state_mashine.IStateMachine
import com.norvivex.flex.utils.state_mashine.SessionState

interface SipManager : IStateMachine, IServiceManager {
    fun addSessionFinishedState(name: String, init: (SessionState) -> Unit)
    fun finishSession()
    fun removeSessionFinishedState(name: String)
    fun isFinished(): Boolean
}
