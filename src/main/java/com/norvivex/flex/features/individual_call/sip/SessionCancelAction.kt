/*
 * Action for feature.use that cancels the call through the protocol handler; CancelCallHandler
 * uses it.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

internal object SessionCancelAction : (IndividualCallFeature) -> Unit {
    override fun invoke(feature: IndividualCallFeature) {
        feature.callProtocolHandler.cancelCall()
    }
}
