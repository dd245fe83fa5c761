/*
 * A callback that takes an IndividualCallFeature but never reads it. It fires a new
 * IIndividualCallStateMachine.EventRestoreCall through its SipManager.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine
import com.norvivex.flex.service.managers.sip.SipManager

class RestoreIndividualCall(private val sipManager: SipManager) : (IndividualCallFeature) -> Unit {
    override fun invoke(feature: IndividualCallFeature) = sipManager.fire(IIndividualCallStateMachine.EventRestoreCall())
}
