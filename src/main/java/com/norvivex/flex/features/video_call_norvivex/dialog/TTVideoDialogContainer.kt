/*
 * Holds the dialog's display state and caller name; they default to CONNECTING and an empty name.
 */
package com.norvivex.flex.features.video_call_norvivex.dialog

data class TTVideoDialogContainer (val viewState: VideoState = VideoState.CONNECTING, var user: String = "") {
    enum class VideoState {
        CONNECTING, OUTGOING, INCOMING
    }
}
