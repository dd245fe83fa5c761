/*
 * Stateless action that tells the feature's protocol handler to accept the pending call.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

internal object AcceptCallAction : (IndividualCallFeature) -> Unit {
    override fun invoke(feature: IndividualCallFeature) {
        feature.callProtocolHandler.acceptCall()
    }
}
