/*
 * Removes the incoming call dialog through the feature's call dialog presenter. It is a single
 * call and holds no state.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

/**
 * Remove call dialog action.
 */
object IncomingCallRemoveDialogFeature : (IndividualCallFeature) -> Unit {

    override fun invoke(feature: IndividualCallFeature) {
        feature.callDialogPresenter.removeCallDialogIn()
    }
}
