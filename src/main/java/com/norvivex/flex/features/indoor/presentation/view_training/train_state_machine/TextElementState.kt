/*
 * Holds a text element's visibility flag and its string resource id.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine

class TextElementState (
    val visible: Boolean,
    val labelRes: Int = 0
)
