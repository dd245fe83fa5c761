/*
 * Lets a presenter push display states and progress ticks to the call dialog.
 */
package com.norvivex.flex.features.video_call_norvivex.dialog

interface ITTVideoCallDialog {
    fun setState(container: TTVideoDialogContainer)
    fun updateProgress(value: Long)
}
