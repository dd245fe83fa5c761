/*
 * Contract for a state machine that holds a current SessionState, accepts events, can be stopped
 * and publishes state changes.
 */
package com.norvivex.flex.utils.state_mashine

import io.reactivex.Observable

interface IStateMachine {

    fun state(state: SessionState)
    fun currentState(): SessionState
    fun fire(event: SessionEvent)
    fun stop()
    fun getCurrentStateObservable(): Observable<SessionState>

    companion object {
        const val CALL_TIMEOUT_IN_SECONDS = 30L
    }
}
