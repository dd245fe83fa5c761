package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.R
import com.norvivex.flex.features.individual_call.IndividualCallFeature

/**
 * Decline call dialog action. Called as a response on call cancel machine event.
 */
object OutgoingCallDeclineFeature : (IndividualCallFeature) -> Unit {

    /**
     * Only posts the decline message; OutgoingCallReceiveCancelHandler finishes the session.
     */
    override fun invoke(feature: IndividualCallFeature) {
        feature.callDialogPresenter.notifySubject.onNext(R.string.individual_call_target_decline)
    }
}
