/*
 * A point is chosen but collection has not started: the action button, hint and undo all show,
 * pointSelected is true and canSelectPoint stays true. shouldTrainingRun keeps its default false
 * until goNextState moves to COLLECTING_DATA.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainUiState

class StatePointSelected : TrainUiState {
    override val actionBtnState: TextElementState
        get() = TextElementState(true, R.string.indoor_training_btn_selected)

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.indoor_training_hint_selected)

    override fun canSelectPoint() = true

    override val undoBtnVisible: Boolean
        get() = true

    override fun pointSelected() = true
}
