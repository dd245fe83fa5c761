/*
 * Reacts to a GSM call by asking the feature's videoCallProvider to show the already_on_call
 * string as a toast.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.R
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature

final internal object OnGsmCallToast : (TTVideoCallFeature) -> Unit {
    override fun invoke(it: TTVideoCallFeature) =
        it.videoCallProvider.toast(R.string.already_on_call)
}
