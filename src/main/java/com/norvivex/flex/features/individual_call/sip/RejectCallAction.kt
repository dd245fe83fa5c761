/*
 * Action for feature.use that rejects a call through the protocol handler; ReceiveNewCallHandler
 * uses it for a second caller.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

internal object RejectCallAction : (IndividualCallFeature) -> Unit {
    override fun invoke(feature: IndividualCallFeature) {
        feature.callProtocolHandler.rejectCall()
    }
}
