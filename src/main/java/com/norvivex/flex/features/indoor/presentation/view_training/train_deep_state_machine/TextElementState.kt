/*
 * Visibility and string resource for a button or hint; the label defaults to 0.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine

class TextElementState(
    val visible: Boolean,
    val labelRes: Int = 0
)
