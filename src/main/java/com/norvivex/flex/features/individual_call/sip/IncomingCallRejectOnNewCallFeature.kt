package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

/**
 * Reject call action when a call from another user comes.
 */
object IncomingCallRejectOnNewCallFeature : (IndividualCallFeature) -> Unit {

    /**
     * Same protocol reject as IncomingCallRejectFeature, kept separate for the new-call case.
     */
    override fun invoke(feature: IndividualCallFeature) {
        feature.callProtocolHandler.rejectCall()
    }
}
