/*
 * Called on every play tick, ignoring the count, to show the follow-next-route text.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import io.reactivex.functions.Consumer

class PlayTickConsumer(private val playClick: PlayClickListener) : Consumer<Long> {
    override fun accept(t: Long?) {
        playClick.fragment.showFollowNextRouteText()
    }
}
