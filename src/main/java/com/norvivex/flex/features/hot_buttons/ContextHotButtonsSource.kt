/*
 * Declares a source that supplies a list of hot button models.
 */
package com.norvivex.flex.features.hot_buttons

import com.norvivex.flex.features.hot_buttons.model.HotButtonModel

interface ContextHotButtonsSource {
    val hotButtons: List<HotButtonModel>
}
