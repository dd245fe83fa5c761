/*
 * Pairs indoor position content with emergency and forced-event flags.
 */
package com.norvivex.flex.features.indoor.common_entities

import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition

data class IndoorPositionContentCover(
    val indoorPosition: IndoorPosition.Content,
    val isEmergency: Boolean,
    val isForceEvent: Boolean = false
) {
    companion object {
        /**
         * Shared instance built from a no-argument Content, with both flags false.
         */
        val default = IndoorPositionContentCover(IndoorPosition.Content(), false)
    }
}
