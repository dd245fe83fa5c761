/*
 * PingTimeoutHandler runs this action through feature.use. It withdraws PTT with requestPtt(false,
 * -1), shows the target-not-available message, then lets the call dialog handle the rejected call.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.IndividualCallFeature

internal class TargetUnavailableAction(val handler: PingTimeoutHandler) : (IndividualCallFeature) -> Unit {
    override fun invoke(feature: IndividualCallFeature) {
        handler.setup.session.machine.mPttManager.requestPtt(false, -1)
        feature.notifyUser(com.norvivex.flex.R.string.individual_call_target_not_available)
        feature.callDialogPresenter.onRejectCall()
    }
}
