/*
 * A callback that takes a TTVideoCallFeature without using it, and fires a fresh
 * ITTVideoCallStateMachine.EventRestoreCall through its SipManager.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine
import com.norvivex.flex.service.managers.sip.SipManager

class RestoreTTVideoCall(private val sipManager: SipManager) : (TTVideoCallFeature) -> Unit {
    override fun invoke(feature: TTVideoCallFeature) = sipManager.fire(ITTVideoCallStateMachine.EventRestoreCall())
}
