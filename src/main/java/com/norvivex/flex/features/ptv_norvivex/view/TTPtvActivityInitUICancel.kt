/*
 * Cancels the given TTPtvFeature's video call through its videoCallProvider's cancelClick.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature

object TTPtvActivityInitUICancel: (TTPtvFeature) -> Unit {
    override fun invoke(it: TTPtvFeature) {
        it.videoCallProvider.cancelClick()
    }
}
