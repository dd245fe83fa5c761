/*
 * A callback that takes an FdxCallFeature, ignores it, and fires a fresh
 * FdxCallStateMachine.EventRestoreCall through the given SipManager.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.service.managers.sip.SipManager

class RestoreFdxCall(private val sipManager: SipManager) : (FdxCallFeature) -> Unit {
    override fun invoke(feature: FdxCallFeature) = sipManager.fire(FdxCallStateMachine.EventRestoreCall())
}
