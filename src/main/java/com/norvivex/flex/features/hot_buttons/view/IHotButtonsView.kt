/*
 * Calls the presenter makes on the hot buttons screen: emergency button state and level, button
 * list, expand/collapse, toasts.
 */
package com.norvivex.flex.features.hot_buttons.view

import com.norvivex.flex.features.hot_buttons.model.HotButtonModel

interface IHotButtonsView {

    fun enableEmergencyButton(
        enable: Boolean,
        level: Int
    )
    fun setButtons(
        buttons: List<HotButtonModel>
    )
    fun expand()
    fun collapse()
    fun notifyUser(
        msgResId: Int
    )
}
