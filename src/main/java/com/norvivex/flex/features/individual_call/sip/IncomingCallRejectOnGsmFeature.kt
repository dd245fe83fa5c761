/*
 * Rejects the incoming SIP call through the protocol handler when a GSM call interrupts; the GSM
 * call handler runs it.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

/**
 * Reject call action since GSM call.
 */
object IncomingCallRejectOnGsmFeature : (IndividualCallFeature) -> Unit {

    override fun invoke(feature: IndividualCallFeature) {
        feature.callProtocolHandler.rejectCall()
    }
}
