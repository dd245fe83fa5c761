/*
 * A callback that ignores the TTPtvFeature it receives and fires a new
 * ITTPtvStateMachine.EventRestoreCall through the SipManager.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine
import com.norvivex.flex.service.managers.sip.SipManager

class RestoreTTPtvCall(private val sipManager: SipManager) : (TTPtvFeature) -> Unit {
    override fun invoke(feature: TTPtvFeature) = sipManager.fire(ITTPtvStateMachine.EventRestoreCall())
}
