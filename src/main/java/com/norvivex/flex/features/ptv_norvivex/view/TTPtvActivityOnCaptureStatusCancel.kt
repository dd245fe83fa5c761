/*
 * Invokes cancelClick on the supplied TTPtvFeature's videoCallProvider; this is its whole
 * behaviour, with no other effect.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature

object TTPtvActivityOnCaptureStatusCancel: (TTPtvFeature) -> Unit {
    override fun invoke(it: TTPtvFeature) {
        it.videoCallProvider.cancelClick()
    }
}
