package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.R
import com.norvivex.flex.features.individual_call.IndividualCallFeature

/**
 * Releases PTT, notifies that the called user is not available and rejects the call dialog.
 */
class OutgoingCallUnavailableFeatureAction(
        private val outer: OutgoingCallUnavailableHandler) :
        (IndividualCallFeature) -> Unit {

    /**
     * PTT is released before the user is notified and the dialog rejected.
     */
    override fun invoke(feature: IndividualCallFeature) {
        outer.outer.session.machine.mPttManager.requestPtt(false, -1)

        feature.notifyUser(R.string.individual_call_target_not_available)
        feature.callDialogPresenter.onRejectCall()
    }
}
