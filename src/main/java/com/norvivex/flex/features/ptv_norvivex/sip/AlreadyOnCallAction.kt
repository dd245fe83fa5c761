/*
 * Passes the already_on_call string resource to the TTPtvFeature's video call provider toast
 * method; holds no state.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.R
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature

internal object AlreadyOnCallAction : (TTPtvFeature) -> Unit {

    override fun invoke(feature: TTPtvFeature) {
        feature.videoCallProvider.toast(R.string.already_on_call)
    }
}
