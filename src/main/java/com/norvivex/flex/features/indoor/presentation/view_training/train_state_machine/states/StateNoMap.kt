/*
 * Initial state before a map is loaded: isMapLoaded reports false, the action button and undo are
 * hidden, and only the ih_select_level hint shows. Point selection is blocked, and goPrevState
 * leaves the machine here unchanged.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainUiState

class StateNoMap : TrainUiState {
    override val actionBtnState: TextElementState
        get() = TextElementState(false)

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.ih_select_level)

    override fun canSelectPoint() = false

    override val undoBtnVisible: Boolean
        get() = false

    override fun isMapLoaded() = false

    override fun pointSelected() = false
}
