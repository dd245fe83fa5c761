/*
 * Accepts the ringing incoming call by calling acceptCall on the feature's call protocol handler;
 * the accept handler runs it through IndividualCallFeature.use.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

/**
 * Accept incoming call action.
 */
object IncomingCallAcceptFeature : (IndividualCallFeature) -> Unit {

    override fun invoke(feature: IndividualCallFeature) {
        feature.callProtocolHandler.acceptCall()
    }
}
