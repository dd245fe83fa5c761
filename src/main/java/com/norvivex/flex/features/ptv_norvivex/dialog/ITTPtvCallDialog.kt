/*
 * View contract that the dialog presenter drives: layout state changes and progress ticks.
 */
package com.norvivex.flex.features.ptv_norvivex.dialog

interface ITTPtvCallDialog {
    fun setState(container: TTPtvDialogContainer)
    fun updateProgress(value: Long)
}
