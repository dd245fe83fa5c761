/*
 * No point chosen and haveNewData false: the action button and undo are hidden, the select-point
 * hint shows and selection is allowed. goNextState moves to POINT_SELECTED, and the hidden button
 * keeps labelRes at its default of 0.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainUiState

class StateNoSelectionNoData : TrainUiState {
    override val actionBtnState: TextElementState
        get() = TextElementState(false)

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.indoor_training_hint_select_point)

    override fun canSelectPoint() = true

    override val undoBtnVisible: Boolean
        get() = false

    override fun pointSelected() = false
}
