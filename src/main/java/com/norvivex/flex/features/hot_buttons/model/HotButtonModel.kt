/*
 * Immutable description of one hot button: icon, hint text and click callback.
 */
package com.norvivex.flex.features.hot_buttons.model

data class HotButtonModel(val drawableResId: Int, val hintResId: Int, val onClickAction: () -> Unit)
