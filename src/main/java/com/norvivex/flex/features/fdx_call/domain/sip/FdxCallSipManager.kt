/*
 * Forwards state-machine calls to a SipManager: reading and observing the current SessionState,
 * setting a state, firing SessionEvents and finishing the session. Debug logs are added along the
 * way. By default the SipManager is looked up in ServiceManagers, and the !! throws at
 * construction if none is registered.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.utils.state_mashine.SessionEvent
import com.norvivex.flex.utils.state_mashine.SessionState
import io.reactivex.Observable

class FdxCallSipManager(
    val sipManager: SipManager = ServiceManagers.get(SipManager::class.java)!!
) {

    fun getCurrentStateObservable(): Observable<SessionState> {
        return sipManager.getCurrentStateObservable()
    }

    fun state(state: SessionState) {
        Logger.d { "SM set state ${state::class.java.simpleName}" }
        sipManager.state(state)
    }

    fun fire(event: SessionEvent): Unit {
        // The thread name is logged so the order in which events fire can be traced across
        // threads.
        Logger.d {
            "SM fire event  ${event::class.java.simpleName} thread=${Thread.currentThread().name}"
        }
        sipManager.fire(event)
    }

    fun currentState(): SessionState {
        return sipManager.currentState()
    }

    fun finishSession() {
        Logger.d { "SM stop" }
        sipManager.finishSession()
    }
}
