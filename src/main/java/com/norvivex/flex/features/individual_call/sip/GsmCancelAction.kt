/*
 * Action for feature.use on a GSM interruption; it cancels the call through the protocol handler.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

internal object GsmCancelAction : (IndividualCallFeature) -> Unit {
    override fun invoke(feature: IndividualCallFeature) {
        feature.callProtocolHandler.cancelCall()
    }
}
