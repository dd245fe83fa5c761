/*
 * Cancels the outgoing call through the protocol handler; the outgoing cancel handler runs it
 * before the session is finished.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

/**
 * Cancel outgoing call action.
 */
object OutgoingCallCancelFeature : (IndividualCallFeature) -> Unit {

    override fun invoke(feature: IndividualCallFeature) {
        feature.callProtocolHandler.cancelCall()
    }
}
