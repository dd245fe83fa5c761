package com.norvivex.flex.features.ptv_norvivex.sip

// Pings need no handling while the session runs.
internal object SessionStartedPingIgnorer : (ITTPtvStateMachine.EventPing) -> Unit {

    /**
     * Empty on purpose: pings are accepted here and change nothing.
     */
    override fun invoke(event: ITTPtvStateMachine.EventPing) {
    }
}
