/*
 * A no-argument callback that delegates each call to SipManager.finishSession.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.service.managers.sip.SipManager

class FinishSessionAction8(private val sipManager: SipManager) : () -> Unit {
    override fun invoke() = sipManager.finishSession()
}
