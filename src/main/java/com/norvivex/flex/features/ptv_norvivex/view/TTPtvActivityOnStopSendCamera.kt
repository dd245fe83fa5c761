/*
 * Fires EventSendCamera with false into the state machine held by the given TTPtvFeature's
 * videoCallProvider; no other state is touched.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine

object TTPtvActivityOnStopSendCamera: (TTPtvFeature) -> Unit {
    override fun invoke(it: TTPtvFeature) {
        it.videoCallProvider.stateMachine.fire(ITTPtvStateMachine.EventSendCamera(false))
    }
}
