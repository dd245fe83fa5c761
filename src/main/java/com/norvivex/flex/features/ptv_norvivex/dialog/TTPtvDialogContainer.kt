/*
 * Carries the dialog layout state, which defaults to CONNECTING, and the displayed user name.
 */
package com.norvivex.flex.features.ptv_norvivex.dialog

data class TTPtvDialogContainer(
        val viewState: VideoState = VideoState.CONNECTING,
        var user: String = "") {

    enum class VideoState {
        CONNECTING,
        OUTGOING,
        INCOMING,
    }
}
