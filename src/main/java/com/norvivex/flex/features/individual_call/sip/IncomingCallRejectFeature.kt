/*
 * Rejects the ringing call through the feature's protocol handler; the local cancel handler runs
 * it before the session is finished.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

/**
 * Reject incoming call action.
 */
object IncomingCallRejectFeature : (IndividualCallFeature) -> Unit {

    override fun invoke(feature: IndividualCallFeature) {
        feature.callProtocolHandler.rejectCall()
    }
}
