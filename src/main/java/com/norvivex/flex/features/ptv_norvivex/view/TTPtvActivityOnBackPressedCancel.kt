/*
 * Calls cancelClick on the videoCallProvider of the TTPtvFeature it receives, and does nothing
 * else.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature

object TTPtvActivityOnBackPressedCancel: (TTPtvFeature) -> Unit {
    override fun invoke(it: TTPtvFeature) {
        it.videoCallProvider.cancelClick()
    }
}
